/*
 * Renders a laid-out view into an ARGB bitmap and writes it as a PNG into the shared pictures
 * folder, naming each file by the current time so captures do not overwrite one another.
 * captureView needs a view that has been measured, since a zero width or height makes createBitmap
 * throw.
 */
package com.eldevex.jdsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.hodo.reportsdk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures a screen so the user keeps the account it shows.
 */
public class WindowUtils {

    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the capture as a PNG file in the pictures folder.
     */
    public static void saveCapture(Context context, Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "jd_account_" + System.currentTimeMillis() + ".png");
        try {
            // The result is ignored; if the folder cannot be made, the stream constructor throws
            // and the failure toast is shown.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            LogUtils.logInfo(WindowUtils.class, "截图保存至：" + file);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showShortToast(context, "截图保存失败");
        }
    }
}
