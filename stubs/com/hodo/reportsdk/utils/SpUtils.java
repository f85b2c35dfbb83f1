package com.hodo.reportsdk.utils;

import android.content.Context;

/** Replacement for the report SDK's preference helper: stores text in SharedPreferences. */
public class SpUtils {
    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences("reportsdk", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
