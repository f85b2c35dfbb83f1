/*
 * Callback through which a payment outcome arrives as a JSONObject.
 */
package com.eldevex.jdsdk.listener;

import org.json.JSONObject;

public interface PayListener {
    void onComplete(JSONObject json);
}
