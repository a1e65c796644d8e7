package com.velvino.lguipankoffln;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named by EXTRA_FILENAME into a new map and registers it
 * under that name. Its broadcasts hand on the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName(), "com.velvino.lguipankoffln.AudioCacheLoader.broadcast.", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "CANCELLED";
        try {
            AudioCacheMap cache = AudioCacheMap.readFrom(getFileStreamPath(fileName), AudioCacheService.getCacheSize());
            if (!cancelled) {
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(result, intent);
    }
}
