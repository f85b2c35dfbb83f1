/*
 * Base dialog that sizes its window from the screen, hides the title and status bar, and closes
 * when the user leaves the screen. The constructor configures the window once; resizeWindow
 * computes the size, and setContentView applies the same size to the content. While shown, a
 * receiver for ACTION_CLOSE_SYSTEM_DIALOGS dismisses the dialog for the home and recent-apps
 * reasons. The receiver is registered in onStart and removed in onStop, so those two calls must
 * stay paired.
 */
package com.eldevex.jdsdk.tencent;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.eldevex.jdsdk.utils.ScreenUtils;

public class SizedDialog extends Dialog {

  protected Context context;
  /**
   * One receiver per dialog, registered again on each show.
   */
  private HomeKeyReceiver homeKeyReceiver = new HomeKeyReceiver();

  class HomeKeyReceiver extends BroadcastReceiver {

    final String reasonKey = "reason";
    final String recentAppsValue = "recentapps";
    final String homeKeyValue = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
        String reason = intent.getStringExtra(reasonKey);
        // Other reasons, or a missing reason, leave the dialog open.
        if (reason != null) {
          if (reason.equals(homeKeyValue)) {
            dismiss();
          } else if (reason.equals(recentAppsValue)) {
            dismiss();
          }

        }
      }
    }
  }

  public SizedDialog(Context context) {
    super(context);
    setupWindow(context);
  }

  // registered while shown, as onStop unregisters it
  @Override
  protected void onStart() {
    super.onStart();
    context.registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
  }

  private void setupWindow(Context context) {
    this.context = context;

    // Has to run before any content is set, since requestWindowFeature throws once content exists;
    // that is why the constructor does it first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // don't show the status bar
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    // Use a system window type so the dialog stays on top
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
    } else {
      getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
    }

    // Outside taps do nothing; a cancel from back goes to the listener below, which dismisses.
    setCanceledOnTouchOutside(false);
    resizeWindow();

    setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface arg0) {
        dismiss();
      }
    });

    // dismiss on the home or back key
    setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // After dismissing, the listener returns false, so the key event still passes on to the
        // dialog.
        boolean handled = ((keyCode == KeyEvent.KEYCODE_HOME) | (keyCode == KeyEvent.KEYCODE_BACK));

        if (handled) {
          dismiss();
        }
        return false;
      }
    });
  }

  /**
   * Width is the screen's shorter side minus 40 dp, and height is half the longer side, so the
   * size does not depend on orientation. For example, on a 1080 x 1920 screen at density 3, the
   * padding is 120 px, giving 960 x 960.
   */
  public int[] resizeWindow() {
    Window w = getWindow();
    WindowManager.LayoutParams lp = w.getAttributes();

    w.setGravity(Gravity.CENTER);
    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
        context.getResources().getDisplayMetrics());

    Point size = ScreenUtils.getScreenSize(context);

    int width = Math.min(size.x, size.y);
    int height = Math.max(size.x, size.y);

    width -= padding;
    height /= 2;

    lp.width = width;
    lp.height = height;

    w.setAttributes(lp);
    return new int[] { lp.width, lp.height };
  }


  @Override
  protected void onStop() {
    super.onStop();
    // Pairs with the registration in onStart; unregistering a receiver that was never registered
    // throws IllegalArgumentException.
    context.unregisterReceiver(homeKeyReceiver);
  }

  /**
   * Override setContentView to resize the content to the calculated window size
   */
  @Override
  public void setContentView(View contentView) {
    int[] dims = resizeWindow();
    super.setContentView(contentView, new ViewGroup.LayoutParams(dims[0], dims[1]));
  }
}
