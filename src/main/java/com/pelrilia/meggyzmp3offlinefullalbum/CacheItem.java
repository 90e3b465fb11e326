/*
 * Defaults to no path, unmarked, READY and progress 0; empty() hands out a new instance on each
 * call, so changing it affects no map.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

/**
 * One entry of an {@link AudioCacheMap}: where its audio file is, whether that file was
 * downloaded (marked), and how its download stands.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean marked;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
