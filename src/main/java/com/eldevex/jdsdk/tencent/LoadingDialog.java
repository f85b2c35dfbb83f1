/*
 * Pairs this dialog with a loading dialog built by LoadingUtils and can close both after a delay.
 * A timeout set before showing makes onStart schedule a one-shot Timer task. That task runs on the
 * timer thread and only sends a message to timeoutHandler, whose handleMessage calls the listener
 * and closes both dialogs. onStop cancels the timer, so a dialog dismissed before the delay never
 * reports a timeout.
 */
package com.eldevex.jdsdk.tencent;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.eldevex.jdsdk.utils.LoadingUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog extends SizedDialog {

  private Dialog loadingDialog;
  /**
   * Zero means no timeout, and onStart only arms the timer for a nonzero value.
   */
  private long timeoutMillis = 0;
  private TimeoutListener timeoutListener = null;
  private Timer timeoutTimer = null;

  /**
   * Built with no Looper argument, so messages are handled on the looper of the thread that
   * created the dialog, not on the Timer thread.
   */
  private Handler timeoutHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // With no listener set, the message is ignored and both dialogs stay open, even though the
      // timer fired.
      if (timeoutListener != null) {
        timeoutListener.onTimeout(LoadingDialog.this);
        LoadingUtils.closeDialog(loadingDialog);
        dismiss();
      }
    }
  };

  public static interface TimeoutListener {
    public void onTimeout(LoadingDialog dialog);
  }

  /**
   * Both constructors create the companion dialog at once. Cancelling goes through SizedDialog's
   * cancel listener to dismiss, which also closes the companion.
   */
  public LoadingDialog(Context context) {
    super(context);
    loadingDialog = LoadingUtils.createLoadingDialog(context, "加载中......");
    setCancelable(true);
  }

  public LoadingDialog(Context context, String info) {
    super(context);
    loadingDialog = LoadingUtils.createLoadingDialog(context, info);
    setCancelable(true);
  }

  public static LoadingDialog createWithTimeout(Context context, long timeout, TimeoutListener timeoutListener) {
    LoadingDialog dialog = new LoadingDialog(context);
    // A timeout of 0 skips setTimeout, so the dialog stays until dismissed.
    if (timeout != 0) {
      dialog.setTimeout(timeout, timeoutListener);
    }
    dialog.show();
    return dialog;
  }

  public static LoadingDialog createWithMessage(Context context, String info, long timeout,
      TimeoutListener timeoutListener) {
    LoadingDialog dialog = new LoadingDialog(context, info);
    if (timeout != 0) {
      dialog.setTimeout(timeout, timeoutListener);
    }
    dialog.show();
    return dialog;
  }

  public static LoadingDialog createLoginDialog(Context context, long timeout, TimeoutListener timeoutListener) {
    LoadingDialog dialog = createWithMessage(context, "正在拼命登录，请稍后............", timeout, timeoutListener);
    return dialog;
  }

  /**
   * Only has effect if called before the dialog starts, since onStart reads timeoutMillis. A null
   * listener keeps any listener set earlier.
   */
  public void setTimeout(long millis, TimeoutListener listener) {
    timeoutMillis = millis;
    if (listener != null) {
      timeoutListener = listener;
    }
  }

  /**
   * Closes the companion dialog too, so callers only need to dismiss this one.
   */
  @Override
  public void dismiss() {
    LoadingUtils.closeDialog(loadingDialog);
    super.dismiss();
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (timeoutMillis != 0) {
      timeoutTimer = new Timer();
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          Message msg = timeoutHandler.obtainMessage();
          timeoutHandler.sendMessage(msg);
        }
      };
      // For example, createLoginDialog with 30 * 1000 schedules a single run 30000 ms after the
      // dialog starts.
      timeoutTimer.schedule(task, timeoutMillis);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Cancelling stops a pending task when the dialog closes early. Clearing the field lets the
    // next onStart create a new Timer, since a cancelled Timer cannot schedule again.
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
      timeoutTimer = null;
    }

  }
}
