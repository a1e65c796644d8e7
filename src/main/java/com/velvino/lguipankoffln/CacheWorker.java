package com.velvino.lguipankoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache: an IntentService that is cancelled once destroyed, and whose local
 * broadcasts hand on the extras of the request.
 */
abstract class CacheWorker extends IntentService {
    private final String broadcastPrefix;
    volatile boolean cancelled;

    CacheWorker(String name, String broadcastPrefix) {
        super(name);
        this.broadcastPrefix = broadcastPrefix;
    }

    /**
     * A service started with startForegroundService must call startForeground promptly.
     */
    final void enterForeground() {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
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
