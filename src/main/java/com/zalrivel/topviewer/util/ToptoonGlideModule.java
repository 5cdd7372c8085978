/*
 * Glide module that sets the image cache sizes: an in-memory LRU cache and a disk cache in
 * external cache storage.
 */
package com.zalrivel.topviewer.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

/**
 * 글라이드의 캐시 설정을 담당.
 */
public class ToptoonGlideModule implements GlideModule {
    private final int maxMemory = (int) (Runtime.getRuntime().maxMemory()/1024);
    /**
     * 1024*1024*4 = 4,194,304 bytes for the in-memory LRU cache.
     */
    private final int cacheSize = 1024*1024*4;    // 4MB

    /**
     * 50*1024*1024 = 52,428,800 bytes, the cap for the "cache" folder on disk.
     */
    private final int DISK_CACHE_SIZE = 50*1024*1024;   //50M

    public void applyOptions(Context context, GlideBuilder builder) {
        builder
             .setDiskCache(new ExternalCacheDiskCacheFactory(context, "cache", DISK_CACHE_SIZE))
             .setMemoryCache(new LruResourceCache(cacheSize));
    }

    public void registerComponents(Context context, Glide glide) {

    }
}
