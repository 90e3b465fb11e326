package com.pelrilia.meggyzmp3offlinefullalbum;

/**
 * Marks a component that owns audio cache maps, as AudioCacheService does.
 */
public interface CacheListener {
}
