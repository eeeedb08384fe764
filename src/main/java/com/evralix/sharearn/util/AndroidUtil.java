package com.evralix.sharearn.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Device and app information. Values that can't be read come back as "" (or 0).
 */
public class AndroidUtil {

    /** Device id (IMEI); "" without READ_PHONE_STATE or a phone. */
    public static String getImei(Context context) {
        // The SecurityException raised without the permission, or any other failure, gives "".
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can return null, e.g. on a device without telephony.
            return nonNull(tm.getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    /** Subscriber id (IMSI); "" without READ_PHONE_STATE or a SIM. */
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSubscriberId returns null when no SIM is present.
            return nonNull(tm.getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    /** Wi-Fi MAC address; "" when there is no Wi-Fi service or connection info. */
    public static String getMac(Context context) {
        // Looked up on the application context, so the service holds no activity.
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiMgr == null ? null : wifiMgr.getConnectionInfo();
        return info == null ? "" : nonNull(info.getMacAddress());
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** versionCode of the installed app. */
    public static int getVersion(Context context) {
        try {
            // NameNotFoundException can't happen for the app's own package, but it is checked.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** versionName of the installed app. */
    public static String getVersionName(Context context) {
        try {
            return nonNull(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The UMENG_CHANNEL meta-data of the application (the distribution channel, e.g. "meizu"). */
    public static String getUmengChannel(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing key or null value gives the default. A numeric meta-data value is stored
            // as an Integer, so it also comes back as "".
            return ai.metaData == null ? "" : ai.metaData.getString("UMENG_CHANNEL", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String nonNull(String s) {
        // Null becomes "", so callers can concatenate or send the value without checks.
        return s == null ? "" : s;
    }
}
