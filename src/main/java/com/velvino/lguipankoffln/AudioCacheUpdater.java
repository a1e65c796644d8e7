package com.velvino.lguipankoffln;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (EXTRA_KEY at EXTRA_PATH) in the cache file named by
 * EXTRA_AUDIO_CACHE_FILENAME, which is no longer the current one. Its broadcasts hand on the
 * request's extras.
 */
public class AudioCacheUpdater extends CacheWorker {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName(), "com.velvino.lguipankoffln.AudioCacheUpdater.broadcast.", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        File file = getFileStreamPath(fileName);
        String result = "CANCELLED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.readFrom(file, AudioCacheService.getCacheSize());
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            if (!cancelled) {
                cache.setItemPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
                cache.setCached(key, true);
                cache.setItemState(key, CacheItem.CacheState.DOWNLOADED);
                cache.writeTo(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(result, intent);
    }
}
