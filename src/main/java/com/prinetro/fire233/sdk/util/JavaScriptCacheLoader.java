/*
 * Picks requests whose URL path ends in .js or .modo and maps each to a JSCacheItem. The item
 * holds the request path and its last segment. getInstance lazily creates one shared instance and
 * ignores its context.
 */
package com.prinetro.fire233.sdk.util;

import android.content.Context;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

/**
 * Scripts and .modo files of the game that the APK carries in its assets, under the request's path.
 */
public class JavaScriptCacheLoader {
    private static JavaScriptCacheLoader sInstance;

    public static class JSCacheItem {
        public String jsLocalPath;
        public String jsName;
    }

    public static synchronized JavaScriptCacheLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new JavaScriptCacheLoader();
        }
        return sInstance;
    }

    public boolean shouldLoadFromCache(WebResourceRequest request) {
        // Unlike the image check, this test is case-sensitive, so /a/Main.JS does not match. A
        // missing path becomes "null" and matches nothing.
        String path = String.valueOf(request.getUrl().getPath());
        return path.endsWith(".js") || path.endsWith(".modo");
    }

    public JSCacheItem getJSCacheItem(Uri uri) {
        JSCacheItem item = new JSCacheItem();
        // For /game/main.js, the path is /game/main.js and the name is main.js.
        item.jsLocalPath = uri.getPath();
        item.jsName = uri.getLastPathSegment();
        return item;
    }
}
