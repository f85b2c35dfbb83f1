/*
 * Shows a blocking progress dialog with a message and later dismisses it; callers keep the
 * returned Dialog to close it.
 */
package com.eldevex.jdsdk.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The visible loading dialog behind every LoadingDialog.
 */
public class LoadingUtils {

    public static Dialog createLoadingDialog(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        // Back presses and outside taps cannot dismiss it; only closeDialog does.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void closeDialog(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
