/*
 * Treats only null or zero-length text as empty, so " " counts as non-empty.
 */
package com.eldevex.jdsdk.utils;

public class StringUtils {
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}
