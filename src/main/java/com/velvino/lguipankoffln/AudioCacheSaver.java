package com.velvino.lguipankoffln;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName(), "com.velvino.lguipankoffln.AudioCacheSaver.broadcast.", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(result, intent);
    }
}
