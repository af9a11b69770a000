/*
 * Lazily creates one process-wide ExoPlayer SimpleCache in a zu folder under the app cache
 * directory, using NoOpCacheEvictor so cached data is never evicted.
 */
package br.com.belvizo.babidiboo.model;

import android.content.Context;

import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class VideoCache {

    private static VideoCache instance;

    private VideoCache() {
    }

    public static VideoCache getInstance() {
        if (instance == null) {
            instance = new VideoCache();
        }
        return instance;
    }

    private SimpleCache cache;

    /**
     * Only the first call's context is used; later calls return the same cache whatever context is
     * passed.
     */
    public SimpleCache getCache(Context context) {
        if (cache == null) {
            final File tmpFilesCacheDir = new File(context.getCacheDir(), "zu");
            cache = new SimpleCache(tmpFilesCacheDir, new NoOpCacheEvictor());
        }
        return cache;
    }
}
