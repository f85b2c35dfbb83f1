/*
 * Derives device identifiers. getDeviceId reads the telephony id, falls back to ANDROID_ID,
 * normalises a few values and caches the outcome in a static field. getFingerprintHash returns the
 * lowercase MD5 hex of the build fingerprint through md5Hex.
 */
package com.eldevex.jdsdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;

/**
 * description: 设备信息相关工具类
 */

public class DeviceUtils {
    private static String cachedSerial = null;
    private static String cachedVersion = null;
    private static String cachedFingerprint = null;
    private static String deviceId = null;
    private static String cachedMacAddress = null;


    public static String getFingerprintHash() {
        return md5Hex(Build.FINGERPRINT);
    }

    /**
     * The first result is cached for the process, even "", so later calls skip the lookups and
     * ignore their context.
     */
    public static String getDeviceId(Context context) {
        if (null != deviceId) {
            return deviceId;
        }
        // This local shadows the static cache, which is written only at the end.
        String deviceId = null;
        try {
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            // no phone-state permission, or a platform that keeps the id from apps
        }
        // When permission is missing or the telephony id is null, ANDROID_ID is used instead.
        if (null == deviceId)
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The fixed all-zero id and a device model named "sdk" both map to one fixed value.
        if (("000000000000000".equals(deviceId)) || ("sdk".equalsIgnoreCase(android.os.Build.MODEL)))
            deviceId = "000000";
        if (TextUtils.isEmpty(deviceId))
            deviceId = "";
        DeviceUtils.deviceId = deviceId;
        return deviceId;
    }
    /**
     * 生成32位小写md5值，失败时返回null
     */
    private static final String md5Hex(String str) {
        String result = null;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        try {
            // getBytes uses the platform default charset; a null str throws here and is caught, so
            // the result is null.
            byte[] input = str.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input);
            byte[] digest = messageDigest.digest();
            // Two hex characters per byte, so the 16-byte MD5 digest gives 32 characters.
            char[] hex = new char[digest.length * 2];
            int k = 0;
            for (int j = 0; j < digest.length; j++) {
                int m = digest[j];
                // Shift binds tighter than &, so this takes the high nibble. For byte 0xff, m is
                // -1, m >>> 4 keeps low bits 1111 and both lines pick 'f', giving "ff".
                hex[k++] = hexDigits[0xF & m >>> 4];
                hex[k++] = hexDigits[m & 0xF];
            }
            result = new String(hex);
        } catch (Exception e) {
        }
        return result;
    }

}
