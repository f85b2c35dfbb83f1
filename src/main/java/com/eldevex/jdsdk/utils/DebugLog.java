/*
 * Writes info-level logcat lines only while the public enabled flag is true.
 */
package com.eldevex.jdsdk.utils;

import android.util.Log;

public class DebugLog {
    public static boolean enabled = true;

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }
}
