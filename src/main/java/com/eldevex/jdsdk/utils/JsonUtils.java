/*
 * Reads int and string fields from an org.json object. The caller's default is returned when the
 * object is null, the name is empty or the read throws; debugEnabled decides whether the
 * exception's stack trace is printed.
 */
package com.eldevex.jdsdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 json工具
 */

public class JsonUtils {
    public static boolean debugEnabled = true;

    /**
     * Unboxes the Integer result; the default is a primitive here, so the result can never be
     * null.
     */
    public static int getIntOrDefault(JSONObject object, String name, int defaultValue) {
        return getIntegerOrDefault(object, name, defaultValue);
    }

    public static Integer getIntegerOrDefault(JSONObject object, String name, Integer defaultValue) {
        if (object == null || StringUtils.isEmpty(name)) {
            return defaultValue;
        }
        try {
            // A missing key or a value org.json cannot turn into an int throws, and the default is
            // returned.
            return object.getInt(name);
        } catch (JSONException e2) {
            if (debugEnabled) {
                e2.printStackTrace();
            }
            return defaultValue;
        }
    }

    public static String getStringOrDefault(JSONObject object, String name, String defaultValue) {
        if (object != null && !StringUtils.isEmpty(name)) {
            try {
                defaultValue = object.getString(name);
            } catch (JSONException e2) {
                if (debugEnabled) {
                    e2.printStackTrace();
                }
            }
        }
        return defaultValue;
    }
}
