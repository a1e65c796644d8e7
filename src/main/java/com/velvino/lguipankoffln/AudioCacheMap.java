package com.velvino.lguipankoffln;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache by uri. It holds at most maxItems: past that the least recently
 * used item is dropped, its file deleted and the outcome reported to deleteListener. A cache file
 * holds the items as a JSON array, least recently used first.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final int maxItems;
    // In access order, so the eldest entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxItems) {
                return false;
            }
            deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String uri, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                public final void onResult(boolean deleted) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(uri, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The item of the uri, created when there is none.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public String getItemDirectory(String uri) {
        String path = getItemPath(uri);
        return path.length() > 0 ? new File(path).getParent() : "";
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.velvino.lguipankoffln/audio").getAbsolutePath();
    }

    /**
     * A file in the cache directory named after the uri, with the extension of the uri's last
     * path segment.
     */
    public String createItemPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        String fileName = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + extension;
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setItemSize(String uri, int size) {
        item(uri).size = size;
    }

    public void setItemState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public void setItemSizeAndState(String uri, int size, CacheItem.CacheState state) {
        setItemSize(uri, size);
        setItemState(uri, state);
    }

    /**
     * Puts the other map's items into this one, replacing the items under the same uri.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                            .put("cached", item.cached).put("size", item.size).put("state", item.state.name()));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that writeTo wrote: FileNotFoundException when there is no such file, another
     * IOException when it can't be read.
     */
    public static AudioCacheMap readFrom(File file, int maxItems) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        try {
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.cached = object.getBoolean("cached");
                item.size = object.getInt("size");
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                map.items.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
