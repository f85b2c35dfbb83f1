package com.ktgame.sj.utils;

import java.util.Arrays;

/** Stand-in for the SJSDK host's helpers. */
public class Util {
    public static boolean contain(String[] values, String value) {
        return Arrays.asList(values).contains(value);
    }
}
