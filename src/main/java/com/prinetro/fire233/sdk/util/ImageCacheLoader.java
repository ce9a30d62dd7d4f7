/*
 * Decides which game requests count as images and maps each to an item holding its URL path. A
 * request qualifies when its lower-cased path ends in .png, .jpg, .jpeg or .gif, so /A/LOGO.PNG
 * matches.
 */
package com.prinetro.fire233.sdk.util;

import android.content.Context;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

/**
 * Images of the game that the APK carries in its assets, under the request's path.
 */
public class ImageCacheLoader {
    private static ImageCacheLoader sInstance;

    public static class ImageCacheItem {
        public String imageLocalPath;
    }

    /**
     * Lazily creates one shared instance. The context argument is not used.
     */
    public static synchronized ImageCacheLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageCacheLoader();
        }
        return sInstance;
    }

    public boolean shouldLoadFromCache(WebResourceRequest request) {
        // String.valueOf turns a missing path into "null", which matches no suffix, so such
        // requests are not treated as images.
        String path = String.valueOf(request.getUrl().getPath()).toLowerCase();
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".gif");
    }

    public ImageCacheItem getImageCacheItem(Uri uri) {
        ImageCacheItem item = new ImageCacheItem();
        item.imageLocalPath = uri.getPath();
        return item;
    }
}
