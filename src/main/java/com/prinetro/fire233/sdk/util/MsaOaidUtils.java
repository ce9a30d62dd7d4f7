package com.prinetro.fire233.sdk.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Keeps the device's advertising id for the reports. No OAID SDK is to be had, so the id is the
 * device's ANDROID_ID.
 */
public class MsaOaidUtils {
    public static String oaid = "";

    public static void initOaidSetting(Context context) {
        oaid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
