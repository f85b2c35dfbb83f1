package com.ktgame.sj.bean;

import java.util.Map;

/** Stand-in for the SJSDK host's params: the host's configuration values by name. */
public class SJSDKParams {
    private final Map<String, String> values;

    public SJSDKParams(Map<String, String> values) {
        this.values = values;
    }

    public String getString(String key) {
        return values.get(key);
    }
}
