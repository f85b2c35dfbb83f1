package com.hodo.reportsdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Replacement for the report SDK's HTTP helper: a GET (params, when given, are added to the
 * query) on a background thread, whose JSON reply reaches the callback on the main thread. A
 * failure arrives as a JSON reply with code and message.
 */
public class HttpUtils {
    public interface Callback {
        void onResponse(Object result);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void requestJson(Context context, final String url, final Map<String, String> params, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject reply;
                try {
                    StringBuilder address = new StringBuilder(url);
                    if (params != null) {
                        for (Map.Entry<String, String> param : params.entrySet()) {
                            address.append(address.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=')
                                    .append(java.net.URLEncoder.encode(param.getValue(), "UTF-8"));
                        }
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    int status = connection.getResponseCode();
                    if (status != 200) {
                        throw new Exception("HTTP " + status);
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    reply = new JSONObject(body.toString("UTF-8"));
                } catch (Exception e) {
                    reply = new JSONObject();
                    try {
                        reply.put("code", -500);
                        reply.put("message", "请求失败：" + e.getMessage());
                    } catch (Exception ignored) {
                    }
                }
                final JSONObject result = reply;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result);
                    }
                });
            }
        }).start();
    }
}
