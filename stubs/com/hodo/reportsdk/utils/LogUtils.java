package com.hodo.reportsdk.utils;

import android.util.Log;

/** Replacement for the report SDK's log helper: logs under the class's simple name. */
public class LogUtils {
    public static void logInfo(Class<?> cls, String msg) {
        Log.i(cls.getSimpleName(), msg);
    }
}
