/*
 * Tests the web view client the micro client installs. Each test launches MainActivity through
 * MainActivityTest, waits a second so the game view exists, and reads the client back from that
 * view. request wraps a URL in a minimal WebResourceRequest and calls the client's
 * shouldInterceptRequest directly. The cases cover outside schemes, GameCache fetching and reuse,
 * assets for game 1, one purchase report per order, and lenient parsing; afterwards the host
 * activity is destroyed.
 */
package com.prinetro.fire233;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinetro.fire233.sdk.GameSDKAndroid;
import com.prinetro.fire233.sdk.browser.cache.GameCache;
import com.prinetro.fire233.sdk.browser.x5webview.GameX5WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** The game web view's client as the micro client sets it, reached through the view's own client. */
@RunWith(RobolectricTestRunner.class)
public class GameX5WebViewClientTest {
    /**
     * Reuses MainActivityTest's launch and teardown, so this class gets the same activity setup.
     */
    private final MainActivityTest host = new MainActivityTest();
    private MainActivity activity;
    private WebView game;
    private WebViewClient client;

    @After
    public void destroy() {
        host.destroy();
    }

    private void openGame() throws Exception {
        MainActivityTest.accepted(2);
        activity = host.launch();
        AppStart.run(1000);
        game = MainActivityTest.gameView(activity);
        // Reading the client from the view makes the tests exercise exactly the client the micro
        // client set.
        client = shadowOf(game).getWebViewClient();
    }

    private WebResourceResponse request(final String url) {
        return client.shouldInterceptRequest(game, new WebResourceRequest() {
            // The remaining members describe a plain GET from a sub-frame, with no redirect and no
            // gesture.
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    private static String text(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void outsideAppUrlsLeaveTheViewAndOthersLoadInIt() throws Exception {
        openGame();
        for (String url : new String[] {"weixin://wap/pay?prepayid=1", "mqqopensdkapi://bizAgent/qm/qr?url=x"}) {
            // Each outside scheme must be consumed and handed on as an ACTION_VIEW intent carrying
            // the same URL.
            assertTrue(client.shouldOverrideUrlLoading(game, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // An https link is also consumed but loaded in the same view, and no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(game, "https://cdn.example/next.html"));
        assertEquals("https://cdn.example/next.html", shadowOf(game).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void gameResourcesAreFetchedOnceThenServedFromTheCache() throws Exception {
        openGame();
        String url = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("micro_client_url") + "game/index.html";
        assertEquals(new String(Files.readAllBytes(new File("stubs/server/www/game/index.html").toPath()),
                StandardCharsets.UTF_8), text(request(url)));
        // The flag confirms the cache used external files storage, where the path below points.
        assertTrue(GameCache.hasPermission);
        File cached = new File(activity.getExternalFilesDir(null), "game_cache/127.0.0.1/game/index.html");
        // Overwriting the cached file shows that the second request is served from disk, not from
        // the server.
        Files.write(cached.toPath(), "cached".getBytes(StandardCharsets.UTF_8));
        assertEquals("cached", text(request(url)));
    }

    @Test
    public void gameOneIsServedFromTheApkAssets() throws Exception {
        openGame();
        // With game id 1, each file is expected from assets res/game, with the MIME type of its
        // extension.
        GameSDKAndroid.setGameMicroClientGameId("1");
        String[][] cases = {{"logo.png", "image/png"}, {"main.js", "application/javascript"},
                {"scene.modo", "application/octet-stream"}};
        for (String[] item : cases) {
            WebResourceResponse response = request("https://cdn.example/game/" + item[0]);
            assertEquals(item[1], response.getMimeType());
            assertArrayEquals(activity.getAssets().open("res/game/" + item[0]).readAllBytes(),
                    response.getData().readAllBytes());
        }
        // A script missing from the assets yields null, which leaves loading to the web view
        // itself.
        assertNull(request("https://cdn.example/game/missing.js"));
    }

    @Test
    public void purchaseIsReportedOncePerOrder() throws Exception {
        openGame();
        GameSDKAndroid.setGameMicroClientGameId("0");
        // Clearing the report queue and the log first makes the counts below cover only this test.
        StandInServer.REPORTS.clear();
        ShadowLog.clear();
        // The preparepay request carries amount, order and open id. The two pay reports that
        // follow belong to order A1, and a single purchase log and a single report are expected.
        request("https://d.gamevendor.example/preparepay?payment_amount=6.5&game_payorder=A1&open_id=U1");
        request("https://game.gamevendor.example/gameReport/pay?step=1");
        request("https://game.gamevendor.example/gameReport/pay?step=2");
        assertEquals(1, MainActivityTest.countLogs("logAction PURCHASE {\"value\":\"600\"}"));
        String report = StandInServer.REPORTS.poll(5, TimeUnit.SECONDS);
        assertTrue(report, report.contains("\"type\":\"purchase\"") && report.contains("A1") && report.contains("1110233"));

        // A second order, A2, reaches a pay report through another host. The purchase log count
        // stays at one, and no report arrives within 500 ms.
        request("https://d.gamevendor.example/preparepay?payment_amount=0.5&game_payorder=A2&open_id=U1");
        request("https://gamexd.gamevendor.example/gameReport/pay");
        assertEquals(1, ShadowLog.getLogsForTag("GDTAction").stream().filter(log -> log.msg.contains("PURCHASE")).count());
        assertNull(StandInServer.REPORTS.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void queryParsingAndJsonLoadingFailSoftly() {
        // Only the first "=" splits a pair, so b keeps "x=y"; a key with no "=" gives null.
        assertEquals("x=y", GameX5WebViewClient.getParameter("https://cdn.example/p?a=1&b=x=y").get("b"));
        assertNull(GameX5WebViewClient.getParameter("https://cdn.example/p?a=1&b"));
        // Nothing answers on port 1, and loadJSON returns an empty string instead of throwing.
        assertEquals("", GameX5WebViewClient.loadJSON("http://127.0.0.1:1/version.json"));
    }
}
