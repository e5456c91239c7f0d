/*
 * Boolean get and put over a private SharedPreferences file named by each call.
 */
package com.bralerix.cardj.util;

import android.content.Context;

/**
 * Reads and writes flags in a named SharedPreferences file.
 */
public class PreferenceHelper {

    public static boolean get(Context context, String file, String key, boolean defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void put(Context context, String file, String key, boolean value) {
        // apply writes to disk later, but a get right after already sees the value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
