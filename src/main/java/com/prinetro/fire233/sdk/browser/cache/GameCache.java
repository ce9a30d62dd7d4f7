/*
 * Serves a game's http(s) resources from disk. interceptRequest maps a URL to
 * game_cache/<host><path> and downloads it on first use, then returns a response that streams the
 * file. The folder is external files storage when hasPermission is set and that storage is
 * available, else the app's cache. init must run before any request, since every path comes from
 * the stored application context. get and put keep a pool of instances.
 */
package com.prinetro.fire233.sdk.browser.cache;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;

/**
 * The game's resources kept on disk: each http(s) resource is fetched once into its file and then
 * served from there. With the storage permission the files lie in external files storage, else
 * in the app's cache.
 */
public class GameCache {
    /**
     * Static, so one permission result applies to every instance. It becomes false only when a
     * result reports a denial.
     */
    public static boolean hasPermission = false;

    private static Context sContext;
    private static final ArrayDeque<GameCache> sPool = new ArrayDeque<>();

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Takes a pooled instance when one exists. Instances carry no fields, so any one serves as
     * well as a new one.
     */
    public static synchronized GameCache get() {
        GameCache cache = sPool.poll();
        return cache != null ? cache : new GameCache();
    }

    public static synchronized void put(GameCache cache) {
        sPool.push(cache);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Walks both arrays up to the shorter length. Only WRITE_EXTERNAL_STORAGE entries change
        // the flag, and the last one wins.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                hasPermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
    }

    /**
     * The resource from its file, fetched first when absent; null for what is not http(s).
     */
    public WebResourceResponse interceptRequest(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return null;
        }
        // getExternalFilesDir returning null also falls back to the cache folder.
        File dir = hasPermission ? sContext.getExternalFilesDir(null) : null;
        File file = new File(new File(dir != null ? dir : sContext.getCacheDir(), "game_cache"),
                uri.getHost() + uri.getPath());
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            // Writes to a .part file and renames it only after the copy ends, so an interrupted
            // fetch never leaves a file at the final path.
            File part = new File(file.getPath() + ".part");
            try (InputStream in = new URL(uri.toString()).openStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            part.renameTo(file);
        }
        // The MIME type is guessed from the file name's extension.
        return new WebResourceResponse(URLConnection.guessContentTypeFromName(file.getName()), "UTF-8",
                new FileInputStream(file));
    }
}
