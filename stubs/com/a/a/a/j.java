package com.a.a.a;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** Volley's request queue under the name the code calls; hands on to the Volley jar. */
public class j {
    private static j instance;
    private final RequestQueue queue;

    private j(RequestQueue queue) {
        this.queue = queue;
    }

    public static synchronized j a(Context context) {
        if (instance == null) {
            instance = new j(Volley.newRequestQueue(context.getApplicationContext()));
        }
        return instance;
    }

    public void a(i request) {
        queue.add(request);
    }
}
