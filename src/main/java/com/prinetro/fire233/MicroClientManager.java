/*
 * Runs the game's micro client as a pipeline on one worker thread. startMicroClient resolves
 * version.json against the micro_client_url meta-data. When that version is newer than the stored
 * one, it starts DownloadService with the resolved package URL and stops there; otherwise, or when
 * the check fails, it opens the game at once. Later steps arrive as Task objects through startTask
 * on the same worker, so they run one after another. openGame reads game.json, then on the main
 * thread builds one WebView and loads either the local index or the online URL, with every status
 * number posted to the listener.
 */
package com.prinetro.fire233;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.prinetro.fire233.download.DownloadService;
import com.prinetro.fire233.privacy.SPUtil;
import com.prinetro.fire233.sdk.GameSDKAndroid;
import com.prinetro.fire233.sdk.browser.base.GameWebViewDelegate;
import com.prinetro.fire233.sdk.browser.x5webview.GameX5WebViewClient;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The micro client: checks the game's version on the server of meta-data micro_client_url,
 * downloads and installs its package, then opens the game in a hidden X5 web view over the
 * splash. The work runs in order off the main thread; each status reaches the listener on the
 * main thread.
 */
public class MicroClientManager implements GameWebViewDelegate {
    /**
     * Preference key of the version last unpacked. It is compared with version.json's version to
     * decide whether to download.
     */
    private static final String SP_INSTALLED_VERSION = "sp_micro_client_version";

    public interface MicroClientStatusChangeListener {
        void onMicroClientStatusChange(int status);
    }

    /**
     * A queued request for runTask. type picks the branch, and path and name are read only by type
     * 5, as the zip to unpack and the folder under the files directory to unpack it into.
     */
    public static class Task {
        final int type;
        final String path;
        final String name;

        public Task(int type) {
            this(type, null, null);
        }

        public Task(int type, String path, String name) {
            this.type = type;
            this.path = path;
            this.name = name;
        }
    }

    private final Activity mActivity;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so the version check, unpacking and game opening never overlap and run in
     * submission order.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private MicroClientStatusChangeListener mListener;
    private String mServerUrl;
    /**
     * Set by the version check and stored as the installed version after a type 5 unpack. If a
     * type 5 task runs without a prior check, 0 is stored.
     */
    private long mLatestVersion;
    /**
     * Once a type 6 task sets this, openGame loads the online URL even when a local index exists;
     * nothing clears it.
     */
    private boolean mOpenOnline;
    /**
     * Created on the main thread by the first openGame and reused by every later one.
     */
    private WebView mWebView;

    public MicroClientManager(Activity activity) {
        mActivity = activity;
        try {
            // Every relative request is joined against this base by resolve.
            mServerUrl = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("micro_client_url");
        } catch (PackageManager.NameNotFoundException e) {
            // An empty base makes resolve throw a MalformedURLException, an IOException. The
            // version check then logs and falls through, and openGame logs and returns without
            // loading anything.
            mServerUrl = "";
        }
    }

    public void setMicroClientStatusChangeListener(MicroClientStatusChangeListener listener) {
        mListener = listener;
    }

    public void startMicroClient() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                reportStatus(1);
                reportStatus(2);
                try {
                    JSONObject version = new JSONObject(GameX5WebViewClient.loadJSON(resolve("version.json")));
                    mLatestVersion = version.getLong("version");
                    // Downloads only when the server's version is strictly newer. With nothing
                    // stored the default 0 applies, so version 3 triggers a download, while a
                    // version equal to the stored one goes straight to opening.
                    if (mLatestVersion > (Long) SPUtil.get(mActivity, SP_INSTALLED_VERSION, 0L)) {
                        reportStatus(3);
                        mActivity.startService(new Intent(mActivity, DownloadService.class)
                                .putExtra(DownloadService.EXTRA_URL, resolve(version.getString("url"))));
                        reportStatus(9);
                        // Returning skips opening here. The game opens only when a later type 5 or
                        // type 8 task arrives through startTask.
                        return;
                    }
                } catch (JSONException | IOException e) {
                    // A failed check still opens whatever is installed, or the online game.
                    Log.w("MicroClientManager", "version check failed", e);
                }
                runTask(new Task(8));
            }
        });
    }

    public void startTask(final Task task) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        });
    }

    private void runTask(Task task) {
        switch (task.type) {
            case 5:
                reportStatus(4);
                try {
                    // openGame looks only for files/xwalk/index.html, so the unpacked tree is used
                    // only if it produces that file.
                    unzip(new File(task.path), new File(mActivity.getFilesDir(), task.name));
                    // Recorded only after the unzip completes. A failed unpack keeps the old
                    // version, and the next start downloads again.
                    SPUtil.put(mActivity, SP_INSTALLED_VERSION, mLatestVersion);
                } catch (IOException e) {
                    Log.w("MicroClientManager", "install of " + task.path + " failed", e);
                }
                // Opens the game even when unpacking failed. Without a local index, openGame uses
                // the online URL.
                runTask(new Task(8));
                break;
            case 16:
                // DownloadService's onDestroy sets its stop flag, so a running copy returns early
                // and posts no DownloadBaseInfo.
                mActivity.stopService(new Intent(mActivity, DownloadService.class));
                break;
            case 6:
                mOpenOnline = true;
                break;
            case 8:
                openGame();
                break;
        }
    }

    private void openGame() {
        reportStatus(7);
        final String gameUrl;
        try {
            JSONObject game = new JSONObject(GameX5WebViewClient.loadJSON(resolve("game.json")));
            GameSDKAndroid.setGameMicroClientGameId(game.getString("game_id"));
            gameUrl = resolve(game.getString("game_url"));
        } catch (JSONException | IOException e) {
            Log.w("MicroClientManager", "game request failed", e);
            return;
        }
        reportStatus(8);
        final File index = new File(mActivity.getFilesDir(), "xwalk/index.html");
        final String url = index.isFile() && !mOpenOnline ? "file://" + index.getPath() : gameUrl;
        // This method runs on the worker, so view creation and loading are posted to the main
        // thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) {
                    mWebView = new WebView(mActivity);
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.setWebViewClient(new GameX5WebViewClient(MicroClientManager.this));
                    // Stays invisible until onPageStarted shows it.
                    mWebView.setVisibility(View.INVISIBLE);
                    mActivity.addContentView(mWebView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                mWebView.loadUrl(url);
            }
        });
    }

    private String resolve(String url) throws IOException {
        return new URL(new URL(mServerUrl), url).toString();
    }

    /**
     * Copies each entry under target in 8 KB reads. Parent folders are created per file, because
     * an archive need not list a directory entry before its files.
     */
    private static void unzip(File zip, File target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    /**
     * Posting keeps every callback on the main thread and in the order the worker reported.
     */
    private void reportStatus(final int status) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onMicroClientStatusChange(status);
            }
        });
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Not handled here: the client loads the URL in the game web view.
        return false;
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // Each page start makes the view visible and reports status 5.
        mWebView.setVisibility(View.VISIBLE);
        reportStatus(5);
    }
}
