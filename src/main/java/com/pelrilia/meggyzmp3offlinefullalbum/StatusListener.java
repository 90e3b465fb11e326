/*
 * Called by AudioCacheMap.setStatus after its lock is released.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

/**
 * Told of every status change of an item in an {@link AudioCacheMap}.
 */
public interface StatusListener {
    void onStatusChanged(String cacheKey, CacheItem.Status status);
}
