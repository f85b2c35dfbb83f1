package com.a.a.a;

import com.a.a.m;
import com.a.a.r;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/** Volley's string GET request under the name the code calls; hands on to the Volley jar. */
public class i extends StringRequest {
    public i(String url, final m.b<String> listener, final m.a_2 errorListener) {
        super(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.a(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.a(new r(error));
            }
        });
    }
}
