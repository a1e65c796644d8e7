package com.velvino.lguipankoffln;

/**
 * Told of every state set on an item of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
