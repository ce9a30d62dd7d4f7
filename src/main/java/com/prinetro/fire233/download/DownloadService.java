/*
 * Downloads the URL of each start command on its own thread into files/download, naming the file
 * after the URL's last path segment, then stops the service. While copying, it posts a
 * DownloadProgressInfo on the default EventBus whenever the whole percent changes, and a
 * DownloadBaseInfo once the stream ends. onDestroy sets a volatile flag that the copy loop checks
 * after each read, so stopping the service ends the download without the completion event.
 */
package com.prinetro.fire233.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

import de.greenrobot.event.EventBus;

/**
 * Streams extra "url" into the files folder, posting DownloadProgressInfo on the default EventBus
 * as bytes arrive and DownloadBaseInfo when done. Stopping the service stops the download.
 */
public class DownloadService extends Service {
    public static final String EXTRA_URL = "url";

    /**
     * Bytes written so far, and their percent of the content length; the percent is 0 when the
     * length is unknown.
     */
    public static class DownloadProgressInfo {
        public final float progressPercent;
        public final long currentSize;

        public DownloadProgressInfo(float progressPercent, long currentSize) {
            this.progressPercent = progressPercent;
            this.currentSize = currentSize;
        }
    }

    /**
     * Set on the main thread in onDestroy and read on the download thread, hence volatile.
     */
    private volatile boolean mStopped;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = intent.getStringExtra(EXTRA_URL);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url);
                // Reached after success, failure or an early stop alike.
                stopSelf();
            }
        }).start();
        // The service is not recreated after being killed, so an interrupted download is not
        // resumed.
        return START_NOT_STICKY;
    }

    private void download(String url) {
        File dir = new File(getFilesDir(), "download");
        String name = Uri.parse(url).getLastPathSegment();
        dir.mkdirs();
        try {
            URLConnection connection = new URL(url).openConnection();
            // This is -1 when the server sends no length, which keeps the reported percent at 0.
            long total = connection.getContentLengthLong();
            long current = 0;
            int shownPercent = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, name))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (mStopped) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    float percent = total > 0 ? current * 100f / total : 0f;
                    // The first read always posts, because shownPercent starts at -1. With a total
                    // of 1,000,000 bytes and 8192-byte reads, the first read gives 0.8192, posted
                    // as 0, and the second gives 1.6384, posted because its whole part is 1.
                    if ((int) percent != shownPercent) {
                        shownPercent = (int) percent;
                        EventBus.getDefault().post(new DownloadProgressInfo(percent, current));
                    }
                }
            }
            // The folder path ends in "/" so a subscriber can append the name directly.
            EventBus.getDefault().post(new DownloadBaseInfo(dir.getPath() + "/", name));
        } catch (Exception e) {
            Log.w("DownloadService", "download of " + url + " failed", e);
        }
    }

    @Override
    public void onDestroy() {
        mStopped = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
