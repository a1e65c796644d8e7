package com.velvino.lguipankoffln;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheController {
    boolean requestDownload(String uri);
    boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
    boolean deleteItem(String uri);
    boolean hasItem(String uri);
    boolean isCached(String uri);
    String getItemPath(String uri);
    String getItemDirectory(String uri);
    CacheItem getItem(String uri);
    void setItemSize(String uri, int itemSize);
    void setItemState(String uri, CacheItem.CacheState cacheState);
    void setItemSizeAndState(String uri, int itemSize, CacheItem.CacheState cacheState);
    void setItemPinned(String uri, boolean pin);
    String getCacheDirectory();
}
