package com.velvino.lguipankoffln;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part for AudioCacheService: creates and binds it, hands it intents,
 * runs each service that it starts, and records the broadcasts that it sends.
 */
class ServiceHost {
    {
        newProcess();
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = record(AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
            AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
            AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_STATUS_CHANGED,
            AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED);
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service = controller.get();
    @SuppressWarnings("unchecked")
    final AudioCacheController client = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    private int startId;

    /** The local broadcasts of these actions, in the order they are received. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Each test is a new process: no singleton or registry of an earlier test's services. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    }

    void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on background threads. */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the services that the app started, as Android runs an IntentService; returns how many. */
    @SuppressWarnings("unchecked")
    int runStartedServices() throws ClassNotFoundException {
        int count = 0;
        idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; count++) {
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
            Robolectric.buildIntentService(type, started).create().handleIntent().destroy();
            idle();
        }
        return count;
    }

    List<Intent> received(String action) {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                matching.add(intent);
            }
        }
        return matching;
    }
}
