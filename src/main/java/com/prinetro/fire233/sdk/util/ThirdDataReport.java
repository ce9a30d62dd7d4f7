package com.prinetro.fire233.sdk.util;

/**
 * The report ids of the market channel, set from the manifest meta-data at start-up.
 */
public class ThirdDataReport {
    public static String report_appid = "";
    public static String report_appkey = "";
}
