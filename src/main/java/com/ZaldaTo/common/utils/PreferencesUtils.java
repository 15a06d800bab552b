/*
 * Typed get and put over one private SharedPreferences file, plus named accessors for app id,
 * channel and the non-Wi-Fi upload flag. Getters fall back to null, false or 0, so for ints and
 * booleans an absent key looks the same as a stored default. Writers use apply, which updates the
 * in-memory values at once and writes to disk in the background.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的全部设置都保存在同一个文件 zaldato_prefs 中.
 */
public class PreferencesUtils {

    private static final String PREFS_NAME = "zaldato_prefs";
    /**
     * Must match the literals "appId" and "channelId" that RecPlay.init writes through putString
     * directly.
     */
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_CHANNEL_ID = "channelId";
    private static final String KEY_NOT_WIFI_CAN_UPLOAD = "notwificanupload";

    private static SharedPreferences prefs(Context context) {
        // getSharedPreferences returns the same cached instance for a name, so a get right after
        // an apply already sees the new value.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        // The default is 0, so Authorizer restores uid 0 and sendErrorLogs sends uid "0" when no
        // uid was saved.
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getAppId(Context context) {
        return getString(context, KEY_APP_ID);
    }

    public static String getChannelId(Context context) {
        return getString(context, KEY_CHANNEL_ID);
    }

    public static void setNotWifiCanUpload(Context context, boolean canUpload) {
        putBoolean(context, KEY_NOT_WIFI_CAN_UPLOAD, canUpload);
    }

    public static boolean isNotWifiCanUpload(Context context) {
        // Returns false until setNotWifiCanUpload has stored a value.
        return getBoolean(context, KEY_NOT_WIFI_CAN_UPLOAD);
    }
}
