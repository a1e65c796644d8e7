package com.velvino.lguipankoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named by EXTRA_FILENAME into a new map and registers it
 * under that name. Its broadcasts hand on the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.velvino.lguipankoffln.AudioCacheLoader.broadcast.";
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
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
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
