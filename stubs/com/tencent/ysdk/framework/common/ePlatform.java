package com.tencent.ysdk.framework.common;

/** Stand-in for YSDK's sign-in platforms. */
public enum ePlatform {
    /**
     * Only None, WX and QQ exist in this stub; YSDK's own enum also has Guest.
     */
    None(0), WX(1), QQ(2);

    private final int value;

    ePlatform(int value) {
        this.value = value;
    }

    public int val() {
        return value;
    }

    public static ePlatform getEnum(int value) {
        for (ePlatform platform : values()) {
            if (platform.value == value) {
                return platform;
            }
        }
        return None;
    }
}
