/*
 * Collects the app, device and network facts a session header needs from an Android Context.
 * Lookups that can fail (package info, manifest meta-data, telephony) catch the failure, log it
 * through LogUtil and fall back to an empty string or null. The network methods share
 * getActiveNetwork, and getNetStatus maps the connection to SessionHeader's net-type codes.
 */
package com.dratavia.analytics.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.dratavia.server.protocol.domain.SessionHeader;

/**
 * What a session header says of the app, the device and its network. Every value but the phone
 * number is non-null, so that it stays in the saved JSON.
 */
public class CommonUtil {
    private static final String TAG = "CommonUtil";
    private static final String APPKEY = "DRATAVIA_APPKEY";
    private static final String CHANNEL = "DRATAVIA_CHANNEL";

    /**
     * Uses the runtime class of the Context, so an Activity gives its fully qualified class name,
     * which the tests expect as a page record's actName.
     */
    public static String getActivityName(Context context) {
        return context.getClass().getName();
    }

    public static String getVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "getVersion:" + e.getMessage());
            return "";
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or no network is active; both callers treat null as no
        // connection.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static byte getNetStatus(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that is still connecting is not connected yet, so it counts as none.
        if (info == null || !info.isConnected()) {
            return SessionHeader.NET_TYPE_NONE;
        }
        // Wi-Fi is settled before the subtype switch; its subtype is usually unknown (0), so it
        // would otherwise fall through to 3G.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return SessionHeader.NET_TYPE_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return SessionHeader.NET_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return SessionHeader.NET_TYPE_4G;
            // Every subtype not listed, such as UMTS, HSPA or NETWORK_TYPE_UNKNOWN, lands here and
            // is reported as 3G, while NR above is reported as 4G.
            default:
                return SessionHeader.NET_TYPE_3G;
        }
    }

    public static String getOS() {
        return Build.VERSION.RELEASE;
    }

    private static String getMetaData(Context context, String name) {
        try {
            // context.getApplicationInfo().metaData may be null; the package manager reads the manifest.
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // getString gives null when the key is absent or its value is not a String, for
            // example a number-only manifest value stored as an Integer, and both become an empty
            // string.
            String value = metaData == null ? null : metaData.getString(name);
            return value == null ? "" : value;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "getMetaData:" + e.getMessage());
            return "";
        }
    }

    public static String getChannelNo(Context context) {
        return getMetaData(context, CHANNEL);
    }

    public static String getAppKey(Context context) {
        return getMetaData(context, APPKEY);
    }

    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            LogUtil.e(TAG, "getDeviceId:" + e.getMessage());
        }
        // TextUtils.isEmpty catches both null and an empty id, so either falls back to ANDROID_ID,
        // and a null ANDROID_ID ends as an empty string.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId == null ? "" : deviceId;
    }

    /**
     * Line 1's number, or null when there is none or it may not be read.
     */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            LogUtil.e(TAG, "getPhoneNumber:" + e.getMessage());
            return null;
        }
    }

    public static String getMachineProduct() {
        return Build.MANUFACTURER;
    }

    public static String getMachine() {
        return Build.MODEL;
    }
}
