/*
 * Fetches text over HTTP GET in three ways. fetchString blocks the calling thread with
 * HttpURLConnection. fetchInBackground runs fetchString on a new thread and hands the result to a
 * callback. requestAsync queues a Volley StringRequest on one shared queue. Failures reach callers
 * as null from the HttpURLConnection path, or as a JSON string with "msg" and "code" 0 from
 * Volley.
 */
package com.eldevex.jdsdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpGetUtils {
    /**
     * Created lazily by getRequestQueue from the application context and then kept for the
     * process.
     */
    private static RequestQueue requestQueue;

    public interface StringCallback{
        void onResult(String s);
    }

    /**
     * Must not run on the main thread, where Android rejects network calls. Returns the body only
     * for status 200; any other status, timeout or I/O error is printed and yields null.
     */
    public static String fetchString(final String url) {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        String str = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 30 seconds, so a stalled server can hold the caller up to that
            // long for connecting and again for reading.
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("accept", "*/*");
            httpURLConnection.setRequestProperty("connection", "Keep-Alive");
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = httpURLConnection.getInputStream();
                    byteArrayOutputStream = new ByteArrayOutputStream();
                byte b[] = new byte[128];
                for(;;){
                    int length = inputStream.read(b);
                    if(length==-1){
                        break;
                    }
                    byteArrayOutputStream.write(b,0,length);
                }
                byteArrayOutputStream.flush();
                // toString decodes with the platform default charset, and no BOM is removed here,
                // unlike in requestAsync.
                str = byteArrayOutputStream.toString();
                    // The finally block still closes both streams and disconnects before this
                    // value is returned.
                    return str;
            }
            // Thrown only to reach the catch below, which turns a non-200 status into null.
            throw new RuntimeException(" responseCode is not 200 ... ");
        } catch (Exception e2) {
            e2.printStackTrace();
            str = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException ex2) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return str;
    }

    /**
     * Volley's default delivery runs both listeners on the main thread. The callback always gets a
     * string: either the BOM-stripped body or an error object such as {"msg":"...","code":0}.
     */
    public static void requestAsync(Context context, final String url, final StringCallback callback) {
        getRequestQueue(context).add(new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String str) {
                str = stripBom(str);
                callback.onResult(str);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                JSONObject resultObj = new JSONObject();
                try {
                    resultObj.put("msg",error.toString());
                    resultObj.put("code",0);
                } catch (JSONException ex2) {
                    ex2.printStackTrace();
                }
                callback.onResult(resultObj.toString());
            }
        }));
    }

    // one queue for the process: each queue starts its own dispatcher threads
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Starts a new thread per call. The callback runs on that worker thread, not on the main
     * thread, and receives null on failure.
     */
    public static void fetchInBackground(final String url, final StringCallback callback) {
        new Thread(){
            public void run() {
                try {
                    String result = fetchString(url);
                    if (callback != null) {
                        callback.onResult(result);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 当返回的数据带有BOM标签时，去除BOM标签防止Json解析失败
     * @return 不带BOM标签的字符串
     */
    public static final String stripBom(String str) {
        if(TextUtils.isEmpty(str))
            return str;
        if (str.startsWith("\ufeff")) {
            str = str.substring(1);
        }
        return str;
    }

}
