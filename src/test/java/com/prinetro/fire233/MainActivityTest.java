/*
 * Robolectric tests that drive MainActivity from a cold start through the privacy prompt, the
 * permission request, SDK init, start reporting, the uninstall shortcut, the splash image and the
 * download-or-open game flow. Each test seeds stored state with SPUtil, usually through accepted,
 * then launches with launch and checks dialogs, started intents, views and the messages logged
 * under tag GDTAction. launch reaches into the activity by reflection and wraps its micro client
 * listener, so each status reported during a test lands in statuses in order, across all launches
 * of that test. Every controller that launch makes is kept in launched and destroyed after the
 * test.
 */
package com.prinetro.fire233;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.prinetro.fire233.download.DownloadBaseInfo;
import com.prinetro.fire233.download.DownloadService;
import com.prinetro.fire233.privacy.SPUtil;
import com.prinetro.fire233.sdk.browser.cache.GameCache;
import com.prinetro.fire233.sdk.util.ThirdDataReport;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Extra key under which the permission request intent carries the asked names; answer copies
     * it back into the result so names and result codes line up.
     */
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * The two permissions in the order the request is expected to list them; assertArrayEquals
     * fails on any other order or count.
     */
    static final String[] ASKED = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Whole log line expected once init runs; countLogs compares messages for equality, so a
     * different app id or channel gives a count of 0.
     */
    static final String GDT_INIT = "init 1110233 marketappsdk";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every controller made by launch, repeat launches in one test included, so destroy can tear
     * them all down afterwards.
     */
    private final List<ActivityController<Activity>> launched = new ArrayList<>();
    /**
     * Micro client statuses in the order reported; never cleared between launches in one test, so
     * a second launch appends to the first one's entries.
     */
    final List<Integer> statuses = new ArrayList<>();

    @After
    public void destroy() {
        for (ActivityController<Activity> controller : launched) {
            controller.destroy();
        }
    }

    /** The prompt accepted at this version, the permission step done, the package at the given version installed. */
    static void accepted(long installedVersion) {
        Context app = RuntimeEnvironment.getApplication();
        SPUtil.put(app, "sp_privacy", true);
        // Version 1 marks the prompt as accepted at the current version; a test that stores 0
        // instead gets the prompt back.
        SPUtil.put(app, "sp_version_code", 1L);
        SPUtil.put(app, "sp_permission_flag", true);
        // The tests pick the path with this: 2 leads to statuses 1, 2, 7, 8 and no download
        // service, while 0 leads to 1, 2, 3, 9 and a started DownloadService.
        SPUtil.put(app, "sp_micro_client_version", installedVersion);
    }

    MainActivity launch() throws Exception {
        // Only create runs here, so the listener can be wrapped before start, resume and visible
        // report anything.
        ActivityController<Activity> controller = AppStart.launcher().create();
        launched.add(controller);
        MainActivity activity = (MainActivity) controller.get();
        recordStatuses(activity);
        controller.start().resume().visible();
        return activity;
    }

    /**
     * Reads the private manager by reflection; if it is still null, nothing is hooked and that
     * launch's statuses go unrecorded.
     */
    private void recordStatuses(final MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("mMicroClientManager");
        field.setAccessible(true);
        MicroClientManager manager = (MicroClientManager) field.get(activity);
        if (manager != null) {
            // Each status is recorded first and then handed to the activity's own handler, so the
            // activity's flow goes on as it would without the hook.
            manager.setMicroClientStatusChangeListener(status -> {
                statuses.add(status);
                activity.onMicroClientStatusChange(status);
            });
        }
    }

    /** The permission request that the activity has open, answered with these results. */
    private void answer(MainActivity activity, int... results) throws Exception {
        // Takes, and so removes, the next activity started for a result; the tests expect it to be
        // the permission request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Result codes pair with the echoed names by position, so results[0] answers
        // READ_PHONE_STATE and results[1] WRITE_EXTERNAL_STORAGE.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(NAMES, request.getStringArrayExtra(NAMES))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Reads the field afresh after the answer, so a manager that was null at launch is hooked
        // from here on.
        recordStatuses(activity);
    }

    /**
     * Only exact matches count, so "logAction START_APP" does not match a START_APP line that
     * carries parameters. Logs pile up until ShadowLog.clear, so a count covers every launch since
     * the last clear.
     */
    static long countLogs(String message) {
        return ShadowLog.getLogsForTag("GDTAction").stream().filter(log -> log.msg.equals(message)).count();
    }

    static WebView gameView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tests expect the last child of the content view to be the X5 WebView; it is
        // unwrapped to the platform WebView so its shadow can report the loaded URL.
        View x5 = content.getChildAt(content.getChildCount() - 1);
        return (WebView) ((com.tencent.smtt.sdk.WebView) x5).getView();
    }

    @Test
    public void privacyPromptExitClosesAndEnterGoesToThePermissionStep() throws Exception {
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The prompt should be 80 percent of the display width, truncated: a display 480 pixels
        // wide gives 384.
        assertEquals((int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.8),
                dialog.getWindow().getAttributes().width);
        Spanned tips = (Spanned) ((TextView) dialog.findViewById(R.id.tv_privacy_tips)).getText();
        assertEquals(2, tips.getSpans(0, tips.length(), ClickableSpan.class).length);
        List<String> highlighted = new ArrayList<>();
        // Each coloured span must be yellow, and the coloured texts, in span order, must be
        // exactly the two bracketed document titles.
        for (ForegroundColorSpan span : tips.getSpans(0, tips.length(), ForegroundColorSpan.class)) {
            assertEquals(activity.getColor(R.color.yellow), span.getForegroundColor());
            highlighted.add(tips.subSequence(tips.getSpanStart(span), tips.getSpanEnd(span)).toString());
        }
        assertEquals(Arrays.asList("《用户协议》", "《隐私政策》"), highlighted);

        dialog.findViewById(R.id.btn_exit).performClick();
        // Exit closes the activity but still stores the version and a refused prompt, which is why
        // the next launch shows the prompt again.
        assertTrue(activity.isFinishing());
        assertEquals(1L, SPUtil.get(app, "sp_version_code", 0L));
        assertEquals(false, SPUtil.get(app, "sp_privacy", true));

        activity = launch();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_enter).performClick();
        AppStart.run(100);
        assertFalse(dialog.isShowing());
        assertEquals(true, SPUtil.get(app, "sp_privacy", false));
        // peek leaves the request in place; it must name ASKED.
        assertArrayEquals(ASKED, shadowOf(activity).peekNextStartedActivityForResult().intent.getStringArrayExtra(NAMES));
    }

    @Test
    public void privacyLinksOpenTheirDocuments() throws Exception {
        launch();
        TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.tv_privacy_tips);
        ClickableSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class);
        // Each link's expected "name" extra and the file its page must load, in link order.
        String[][] expected = {{"用户协议", "yhxy.html"}, {"隐私政策", "yszc.html"}};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(tips);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(expected[i][0], intent.getStringExtra("name"));
            // The page is built from the recorded intent because Robolectric records started
            // activities without launching them.
            Activity page = Robolectric.buildActivity(WebInstructionsActivity.class, intent).setup().get();
            assertEquals(expected[i][0], page.getTitle());
            View web = ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(shadowOf((WebView) web).getLastLoadedUrl().endsWith(expected[i][1]));
        }
    }

    @Test
    public void acceptedPromptIsSkippedUntilAnUpdate() throws Exception {
        accepted(2);
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, countLogs(GDT_INIT));

        // A stored 0 is older than the accepted 1, so the prompt comes back; the count stays 1
        // because logs were not cleared and this launch must not init before acceptance.
        SPUtil.put(app, "sp_version_code", 0L);
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, countLogs(GDT_INIT));
    }

    @Test
    public void everyPermissionOutcomeEndsInInitOnce() throws Exception {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // Rows are: both granted; one of each; both denied without a rationale; both denied with
        // one (only i == 3 turns the rationale on). GameCache.hasPermission goes from false to
        // true on a full grant, from true to false on a partial grant or a denial without a
        // rationale, and stays true on a denial with one.
        int[][] results = {{granted, granted}, {granted, denied}, {denied, denied}, {denied, denied}};
        boolean[] before = {false, true, true, true};
        boolean[] after = {true, false, false, true};
        for (int i = 0; i < results.length; i++) {
            accepted(2);
            // Clearing the flag forces a request on each pass, although accepted set it.
            SPUtil.put(app, "sp_permission_flag", false);
            for (String permission : ASKED) {
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, i == 3);
            }
            GameCache.hasPermission = before[i];
            // Counts start at 0 on each pass, so the asserts show that init waits for the answer
            // and then runs once.
            ShadowLog.clear();
            MainActivity activity = launch();
            assertEquals(0, countLogs(GDT_INIT));
            answer(activity, results[i]);
            assertEquals(1, countLogs(GDT_INIT));
            assertEquals("outcome " + i, after[i], GameCache.hasPermission);
        }

        GameCache.hasPermission = false;
        // No request is expected although the last pass stored the flag as false before its
        // answer; the count is 2 because logs were last cleared before that pass, which inited
        // once, and this launch inits once more.
        MainActivity activity = launch();
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        assertTrue(GameCache.hasPermission);
        assertEquals(2, countLogs(GDT_INIT));
    }

    @Test
    public void initStartsTheMicroClientAndTheSdks() throws Exception {
        accepted(2);
        MainActivity activity = launch();
        AppStart.run(300);
        assertEquals(1, (int) statuses.get(0));
        assertTrue(EventBus.getDefault().isRegistered(activity));
        assertEquals(1, countLogs(GDT_INIT));
        // Channel and report keys are expected to be set by init; ThirdDataReport's fields are
        // read straight off the class.
        assertEquals("marketappsdk", MainActivity.getSdkChannel());
        assertEquals("1110233", ThirdDataReport.report_appid);
        assertEquals("fire233secret", ThirdDataReport.report_appkey);
    }

    @Test
    public void appStartIsReportedAndTheNextDayClaimOnce() throws Exception {
        launch();
        assertEquals(0, countLogs("logAction START_APP"));

        accepted(2);
        launch();
        // The first launch, with the prompt pending, logged none, so both plain START_APP lines
        // come from the accepted launch.
        assertEquals(2, countLogs("logAction START_APP"));

        SharedPreferences state = app.getSharedPreferences("market_app_sdk", Context.MODE_PRIVATE);
        // last_start_time is kept in seconds as a string; subtracting 86400 seconds puts the last
        // start exactly one day back.
        state.edit().putString("last_start_time", String.valueOf(System.currentTimeMillis() / 1000 - 86400)).commit();
        ShadowLog.clear();
        launch();
        // One day back must give one START_APP with length_of_stay 1 and claim_type 4, one plain
        // START_APP, and a set is_send_param_log.
        assertEquals(1, countLogs("logAction START_APP {\"length_of_stay\":1,\"claim_type\":4}"));
        assertEquals(1, countLogs("logAction START_APP"));
        assertTrue(state.getBoolean("is_send_param_log", false));
    }

    @Test
    public void uninstallShortcutAsksTheSystemToUninstall() throws Exception {
        MainActivity activity = launch();
        ShortcutInfo shortcut = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        assertEquals("卸载", shortcut.getShortLabel());
        // Resolves the activity that the shortcut intent names and creates it straight from its
        // class name.
        String target = app.getPackageManager().resolveActivity(shortcut.getIntent(), 0).activityInfo.name;
        Activity uninstall = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class),
                shortcut.getIntent()).create().get();
        Intent delete = shadowOf(uninstall).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.prinetro.fire233", delete.getDataString());
        assertTrue(uninstall.isFinishing());
    }

    @Test
    public void splashImageIsScaledToTheScreenWidthAndCropped() throws Exception {
        MainActivity activity = launch();
        View view = activity.findViewById(R.id.welcome_screen_image);
        // A pre-draw pass is dispatched by hand, since the test expects the image to be scaled
        // from a pre-draw listener.
        view.getViewTreeObserver().dispatchOnPreDraw();
        Bitmap bitmap = ((BitmapDrawable) view.getBackground()).getBitmap();
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        assertEquals(screen.x, bitmap.getWidth());
        // The width must equal the screen width exactly; the height may differ by one pixel from
        // the view's measured height, to allow for rounding when scaling.
        assertTrue(Math.abs(bitmap.getHeight() - view.getMeasuredHeight()) <= 1);
    }

    @Test
    public void firstStartDownloadsInstallsAndOpensTheGame() throws Exception {
        accepted(0);
        MainActivity activity = launch();
        AppStart.run(1000);
        assertEquals(Arrays.asList(1, 2, 3, 9), statuses);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records started services, so DownloadService is built and started here
        // with the recorded intent.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        AppStart.run(1500);
        assertEquals("100 %  (0M)", ((TextView) activity.findViewById(R.id.info_text_message)).getText().toString());
        // Statuses 4, 7, 8 must follow the download, and the game page must be unpacked under
        // files/xwalk.
        assertEquals(Arrays.asList(1, 2, 3, 9, 4, 7, 8), statuses);
        File index = new File(activity.getFilesDir(), "xwalk/index.html");
        assertTrue(index.isFile());

        WebView game = gameView(activity);
        assertEquals("file://" + index.getPath(), shadowOf(game).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the page-start callback is fired by hand; it
        // must report status 5 and switch the screen to the open-game state.
        shadowOf(game).getWebViewClient().onPageStarted(game, "file://" + index.getPath(), null);
        AppStart.run(100);
        assertEquals(5, (int) statuses.get(statuses.size() - 1));
        assertEquals("打开游戏", ((TextView) activity.findViewById(R.id.info_text_title)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.info_text_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, gameView(activity).getVisibility());
    }

    @Test
    public void upToDateStartOpensTheGameAndOffersTheButtonOnWifi() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        accepted(2);
        MainActivity activity = launch();
        AppStart.run(1000);
        // An up-to-date install skips statuses 3 and 9 and starts no service, and loads the online
        // game page instead.
        assertEquals(Arrays.asList(1, 2, 7, 8), statuses);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(shadowOf(gameView(activity)).getLastLoadedUrl().endsWith("/game/index.html"));
        // Moving the main looper five seconds ahead must reveal the start button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_game).getVisibility());
    }

    @Test
    public void startButtonStopsTheDownloadAndOpensTheOnlineGame() throws Exception {
        accepted(0);
        MainActivity activity = launch();
        AppStart.run(1000);
        View button = activity.findViewById(R.id.start_game);
        assertEquals(View.GONE, button.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        button.performClick();
        AppStart.run(1000);
        // Tapping must stop DownloadService; the statuses go from 1, 2, 3, 9 straight to 7, 8 and
        // the online page loads.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(DownloadService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(Arrays.asList(1, 2, 3, 9, 7, 8), statuses);
        assertTrue(shadowOf(gameView(activity)).getLastLoadedUrl().endsWith("/game/index.html"));

        // A download event posted after the stop must not lead to status 4.
        EventBus.getDefault().post(new DownloadBaseInfo(activity.getFilesDir() + "/download/", "package.zip"));
        AppStart.run(500);
        assertFalse(statuses.contains(4));
    }
}
