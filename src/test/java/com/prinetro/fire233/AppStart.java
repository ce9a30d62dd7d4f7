/*
 * Boots the app under Robolectric against a local HTTP server. pointAtStandInServer starts
 * StandInServer on a free port serving stubs/server/www and rewrites the two URL meta-data entries
 * to point at it. launcher finds the launcher activity through the package's launch intent, and
 * run advances the main looper while background threads work. The start test launches the app,
 * waits three seconds and prints the visible view tree of the activity and of any dialog still
 * showing.
 */
package com.prinetro.fire233;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The start: Robolectric is the Android host. Points the server meta-data at the stand-in server,
 * launches the manifest's launcher activity, lets it run a few seconds and prints the screen.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Static, so all tests in the JVM share one server and port.
     */
    private static HttpServer sServer;

    /** Starts the stand-in server once and points micro_client_url and sdk_report_url at it. */
    static void pointAtStandInServer() throws IOException {
        if (sServer == null) {
            // Port 0 lets the system choose a free port, which is read back from the server's
            // address.
            sServer = StandInServer.start(new File("stubs/server/www").getCanonicalFile(), 0);
        }
        String base = "http://127.0.0.1:" + sServer.getAddress().getPort() + "/";
        Context app = RuntimeEnvironment.getApplication();
        // Edits the package info Robolectric holds, so later getApplicationInfo calls with
        // GET_META_DATA return these URLs.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        metaData.putString("micro_client_url", base);
        metaData.putString("sdk_report_url", base + "report");
    }

    /** The manifest's launcher activity, built but not yet created. */
    static ActivityController<Activity> launcher() throws Exception {
        pointAtStandInServer();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is known only from the manifest, so it is loaded by name and checked
        // to be an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity((Class<Activity>) launcher, intent);
    }

    static ActivityController<Activity> launch() throws Exception {
        // setup runs create, start, postCreate, resume and visible, so the returned activity is on
        // screen.
        return launcher().setup();
    }

    /** Runs the main looper while the app's threads work, for the given time. */
    static void run(long millis) throws InterruptedException {
        // Each round sleeps 50 ms of real time so worker threads progress, then advances the
        // looper 50 ms so their posted callbacks run. A call with 3000 runs 60 rounds.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        run(3000);
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only views with a positive id print a resource name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) view).getText();
            // Each clickable span adds its linked text, so links inside styled text show in the
            // output.
            for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                text += " [link " + spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)) + "]";
            }
        }
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
