// Stand-in for the GDT ad attribution service, which is not to be had here: it logs each call
// under tag GDTAction and sends nothing.
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class GDTAction {
    public static void init(Context context, String appId, String appSecret, String channel) {
        Log.i("GDTAction", "init " + appId + " " + channel);
    }

    public static void logAction(String action) {
        Log.i("GDTAction", "logAction " + action);
    }

    public static void logAction(String action, JSONObject params) {
        Log.i("GDTAction", "logAction " + action + " " + params);
    }
}
