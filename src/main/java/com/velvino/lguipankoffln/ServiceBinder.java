package com.velvino.lguipankoffln;

import android.os.Binder;

/**
 * The binder a bound client receives: it hands over the service it wraps.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
