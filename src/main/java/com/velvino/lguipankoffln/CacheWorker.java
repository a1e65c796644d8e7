package com.velvino.lguipankoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache: an IntentService that is cancelled once destroyed, and whose local
 * broadcasts hand on the extras of the request. A foreground worker is one that the app starts
 * with startForegroundService.
 */
abstract class CacheWorker extends IntentService {
    private final String broadcastPrefix;
    private final boolean foreground;
    volatile boolean cancelled;

    CacheWorker(String name, String broadcastPrefix, boolean foreground) {
        super(name);
        this.broadcastPrefix = broadcastPrefix;
        this.foreground = foreground;
    }

    /**
     * A service started with startForegroundService must call startForeground promptly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final void broadcast(String event, Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(broadcastPrefix + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
