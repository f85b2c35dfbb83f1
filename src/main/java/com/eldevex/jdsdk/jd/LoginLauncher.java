/*
 * Starts LoginDialog as a new task from the caller's application context, passing the listener
 * through a static field on LoginDialog.
 */
package com.eldevex.jdsdk.jd;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.eldevex.jdsdk.listener.LoginListener;

public class LoginLauncher {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void startLogin(Activity currentActivity, LoginListener loginListener) {
        // Set before the activity starts; each call replaces the listener stored by the previous
        // call.
        LoginDialog.loginListener = loginListener;
        Intent intent = new Intent(currentActivity.getApplicationContext(), LoginDialog.class);
        // Needed because the intent is started from the application context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currentActivity.getApplicationContext().startActivity(intent);
    }
}
