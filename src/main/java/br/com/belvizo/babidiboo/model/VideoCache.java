package br.com.belvizo.babidiboo.model;

import android.content.Context;

import d.a.b.b.l1.d0.s;
import d.a.b.b.l1.d0.t;

import java.io.File;

public class VideoCache {

    private static VideoCache instance;

    private VideoCache() {
    }

    /**
     * Created on the first call and reused for the rest of the process.
     */
    public static VideoCache getInstance() {
        if (instance == null) {
            instance = new VideoCache();
        }
        return instance;
    }

    private t cache;

    /**
     * Built once, in the "zu" folder under the app cache directory; later calls ignore the context
     * passed in.
     */
    public t getCache(Context context) {
        if (cache == null) {
            final File tmpFilesCacheDir = new File(context.getCacheDir(), "zu");
            cache = new t(tmpFilesCacheDir, new s());
        }
        return cache;
    }
}
