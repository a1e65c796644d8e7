package com.velvino.lguipankoffln;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time. Its broadcasts hand on the
 * request's extras; the file is written beside its path and moved there once it is complete.
 */
public class FileDownloader extends CacheWorker {
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName(), "com.velvino.lguipankoffln.FileDownloader.broadcast.", false);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
            broadcast("DOWNLOADED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        File part = new File(file.getPath() + ".part");
        String error = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            try {
                String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (code / 100 != 2) {
                    error = "HTTP " + code + " " + connection.getResponseMessage();
                } else if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    error = "Unacceptable content type " + type;
                } else {
                    download(connection, part, request);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = e.toString();
        }
        if (cancelled) {
            part.delete();
            broadcast("CANCELLED", request);
        } else if (error == null && part.renameTo(file)) {
            broadcast("DOWNLOADED", request);
        } else {
            part.delete();
            broadcast("ERROR", new Intent(request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error));
        }
    }

    private void download(HttpURLConnection connection, File part, Intent request) throws IOException {
        long totalBytes = connection.getContentLength();
        long progressBytes = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
                progressBytes += count;
                broadcast("PROGRESS", new Intent(request)
                        .putExtra("com.velvino.lguipankoffln.extra.PROGRESS_BYTES", progressBytes)
                        .putExtra("com.velvino.lguipankoffln.extra.TOTAL_BYTES", totalBytes));
            }
        }
    }
}
