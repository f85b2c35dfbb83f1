package com.a.a;

import com.android.volley.VolleyError;

/** Volley's error under the name the code calls. */
public class r extends Exception {
    public r(VolleyError cause) {
        super(cause);
    }
}
