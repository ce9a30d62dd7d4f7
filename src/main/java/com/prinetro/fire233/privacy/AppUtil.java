package com.prinetro.fire233.privacy;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {
    /**
     * The installed version code, or 0 when the package can't be read.
     */
    public static long getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
