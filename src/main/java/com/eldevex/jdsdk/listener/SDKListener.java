/*
 * Single-method callback that hands a result back as a JSONObject.
 */
package com.eldevex.jdsdk.listener;

import org.json.JSONObject;

public interface SDKListener {
    void onComplete(JSONObject json);
}
