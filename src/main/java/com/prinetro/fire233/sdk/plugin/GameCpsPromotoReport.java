/*
 * Sends one report per call on a new thread. The thread reads the sdk_report_url meta-data and
 * builds a JSON body of the type, the params text, the appid and appkey from ThirdDataReport, and
 * the device id from MsaOaidUtils, then POSTs it. The static fields are read when the thread runs,
 * not when the call is made. Any failure, from missing meta-data to a network error, is only
 * logged.
 */
package com.prinetro.fire233.sdk.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.prinetro.fire233.sdk.util.MsaOaidUtils;
import com.prinetro.fire233.sdk.util.ThirdDataReport;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a report, with the report ids and the device id, to the manifest's sdk_report_url.
 */
public class GameCpsPromotoReport {
    public static void sendReportLog(final Activity activity, final String type, final String params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String reportUrl = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                            PackageManager.GET_META_DATA).metaData.getString("sdk_report_url");
                    JSONObject body = new JSONObject();
                    body.put("type", type);
                    body.put("params", params);
                    body.put("appid", ThirdDataReport.report_appid);
                    body.put("appkey", ThirdDataReport.report_appkey);
                    body.put("device_id", MsaOaidUtils.oaid);
                    HttpURLConnection connection = (HttpURLConnection) new URL(reportUrl).openConnection();
                    // Enabling output makes HttpURLConnection send the request as a POST.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                    // getResponseCode completes the exchange and waits for the reply. The code is
                    // only logged and never checked.
                    Log.d("GameCpsPromotoReport", type + " reported: " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w("GameCpsPromotoReport", "report " + type + " failed", e);
                }
            }
        }).start();
    }
}
