package com.velvino.lguipankoffln;

/**
 * One entry of the audio cache: where its file is, whether it is kept (cached or pinned), its size
 * and its download state.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public int size;
    public CacheState state = CacheState.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
