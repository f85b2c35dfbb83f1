/*
 * Callback through which a login outcome arrives as a JSONObject.
 */
package com.eldevex.jdsdk.listener;

import org.json.JSONObject;

public interface LoginListener {
    void onComplete(JSONObject json);
}
