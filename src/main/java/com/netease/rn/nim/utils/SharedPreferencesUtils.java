/*
 * Static helpers that read and write strings and booleans in private SharedPreferences files. Most
 * calls use the "huke" file, while getRnString and putRnString reach the "react-native" file
 * through the overloads that take a file name. Writes use commit, so each finishes synchronously
 * on the calling thread before the method returns.
 */
package com.netease.rn.nim.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {


    private static final String rnpreferencesName = "react-native";
    private static final String preferencesName = "huke";

    public static void putString(final Context context, String name, String content) {
        putString(context, preferencesName, name, content);
    }

    /**
     * Writes one key into the named file. If the first put and commit throw, the catch retries
     * them once, and a second failure propagates to the caller.
     */
    private static void putString(final Context context, String preferencesName, String name, String content) {
        SharedPreferences settings = null;
        settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.putString(name, content);
            editor.commit();
        } catch (Exception e) {
            editor.putString(name, content);
            editor.commit();
            e.printStackTrace();
        }
    }

    /**
     * A missing key yields "" rather than null.
     */
    public static String getString(Context context, String name) {
        return getString(context, name, "");
    }

    public static String getString(Context context, String name, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // SharedPreferences.getString throws ClassCastException if the key holds a non-string
        // value.
        return sharedPreferences.getString(name, defaultValue);
    }

    public static boolean getBoolean(Context context, String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // A missing key reads as false.
        return sharedPreferences.getBoolean(name, false);

    }

    public static void putBoolean(final Context context, String name, boolean value) {
        SharedPreferences settings = null;
        settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }


    /**
     * 获取 react native 存储的 sharedpreference
     */
    public static String getRnString(Context context, String name) {
        return getString(context,rnpreferencesName,name,"");
    }

    /**
     * 存储 react native 的 sharedpreference
     */
    public static void putRnString(final Context context, String name, String content) {
        putString(context,rnpreferencesName,name,content);
    }

    /**
     * Reads from any named preferences file. getRnString passes "react-native" here.
     */
    public static String getString(Context context, String preferencesName,String name, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return sharedPreferences.getString(name, defaultValue);
    }
}
