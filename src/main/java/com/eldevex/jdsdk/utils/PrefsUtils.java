/*
 * Wraps SharedPreferences across two separate files. getInstance caches one instance per key in a
 * static map, and each instance owns a file named by that key, used by the methods without a
 * Context. The methods taking a Context instead open the file named by prefsName on every call.
 * String lists are stored in that second file as a count entry plus one entry per index.
 */
package com.eldevex.jdsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.hodo.reportsdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrefsUtils {
    /**
     * Public and per instance; changing it sends every Context-taking method of this instance to
     * another file.
     */
    public String prefsName = "SharedPrefsStrList";
    /**
     * File named by the instance key; only getString, getStringWithDefault, putAndLog, remove
     * and contains use it.
     */
    private SharedPreferences prefs;
    /**
     * Keyed by the normalised id. An entry is created once and then reused, keeping the file
     * opened with the Context of the first call.
     */
    private static Map<String, PrefsUtils> instances = new HashMap();

    private PrefsUtils(Context context, String prefsName) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static PrefsUtils getDefault(Context context) {
        // An empty id counts as blank, so this returns the shared "spUtils" instance.
        return getInstance(context, "");
    }


    public static PrefsUtils getInstance(Context context, String userId) {
        // Null, empty or whitespace-only ids fall back to "spUtils", so all of them share one
        // file.
        if (isBlank(userId)) {
            userId = "spUtils";
        }
        PrefsUtils instance = instances.get(userId);
        if (instance == null) {
            instance = new PrefsUtils(context, userId);
            instances.put(userId, instance);
        }
        return instance;

    }

    private static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public String getString(@NonNull String key) {
        return getStringWithDefault(key, "");
    }

    public void putInt(Context context, String key, int value) {
        // Each put commits synchronously, so the write has finished or failed by the time the
        // method returns.
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }


    /**
     * Storage layout: for key "ids" and list ["a","b"], the count 2 goes under "idssize" and the
     * items under "ids0" and "ids1". A null list changes nothing, and an empty list stores a count
     * of 0.
     */
    public void putStringList(Context context, String key, List<String> stringList) {
        if (stringList == null) {
            return;
        }
        // Clears the old entries first, so a shorter new list leaves no stale indexes behind.
        removeStringList(context, key);
        int size = stringList.size();
        putInt(context, key + "size", size);
        for (int i = 0; i < size; i++) {
            putString(context, key + i, stringList.get(i));
        }
    }

    public void putAndLog(@NonNull String key, @NonNull String value) {
        // The logged boolean is the result of commit.
        LogUtils.logInfo(PrefsUtils.class, "保存数据：" + key + "  是否成功：" + prefs.edit().putString(key, value).commit());
    }

    public int getInt(Context context, String key, int defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        /** 取得相应的值，如果没有该值，返回默认值 */
        return settings.getInt(key, defaultValue);
    }

    public String getStringValue(Context context, String key, String defaultStr) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        /** 取得相应的值，如果没有该值，返回默认值 */
        String value = settings.getString(key, defaultStr);
        return value;
    }

    public String getStringWithDefault(@NonNull String key, @NonNull String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public List<String> getStringList(Context context, String key) {
        List<String> stringList = new ArrayList<>();
        int size = getInt(context, key + "size", 0);
        for (int i = 0; i < size; i++) {
            // An index whose entry is missing becomes a null element, so the list always has as
            // many elements as the stored count.
            stringList.add(getStringValue(context, key + i, null));
        }
        return stringList;
    }


    public void remove(@NonNull String key) {
        // apply writes asynchronously, unlike removeKey, which commits.
        prefs.edit().remove(key).apply();
    }

    public void removeStringList(Context context, String key) {
        int size = getInt(context, key + "size", 0);
        // Without a count entry nothing is removed, even if indexed entries exist.
        if (size == 0)
            return;
        removeKey(context, key + "size");
        for (int i = 0; i < size; i++) {
            removeKey(context, key + i);
        }
    }

    public boolean contains(@NonNull String key) {
        return prefs.contains(key);
    }

    public void removeKey(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();

    }
}
