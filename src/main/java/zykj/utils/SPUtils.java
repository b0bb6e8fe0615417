/*
 * Reads and writes boolean flags in the private preference file share_data.
 */
package zykj.utils;

import android.content.Context;

/**
 * Flags kept in the app's SharedPreferences.
 */
public class SPUtils {

    private static final String FILE_NAME = "share_data";

    public static void put(Context context, String key, boolean value) {
        // commit writes synchronously, so the flag is stored before the caller's next line runs.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static boolean get(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }
}
