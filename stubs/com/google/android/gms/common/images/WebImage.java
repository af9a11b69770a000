// Stand-in for Google Play services' WebImage (an image's URL), used by the Cast stand-in.
package com.google.android.gms.common.images;

import android.net.Uri;

/**
 * Keeps the URL with no getter; the real class offers getUrl.
 */
public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
