/*
 * Shows a two-button choice between QQ and WX login from the yyb_login layout, looking up every
 * resource by name in the host app's package. Builder stores the callbacks and creates the dialog
 * in build. Its wrappers pass the built dialog to the DialogInterface listeners: the positive
 * callback fires for the WX button and the negative one for the QQ button. The layout is inflated
 * in the constructor and attached in onCreate.
 */
package com.eldevex.jdsdk.tencent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class LoginTypeDialog extends AlertDialog {

  private final View contentView;
  private Button qqButton;
  private Button wxButton;

  public static class Builder {

    /**
     * Set only by build and read by the click wrappers at click time, so the wrappers report the
     * dialog built last.
     */
    private LoginTypeDialog dialog;
    private Context context;
    private boolean cancelable;
    private DialogInterface.OnCancelListener cancelListener;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public Builder(Context context) {
      this.context = context;
    }

    /**
     * Only stores a wrapper, which build attaches to the WX button, so it must be called before
     * build to take effect.
     */
    public Builder setPositiveButton(final DialogInterface.OnClickListener listener) {

      positiveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
      };

      return this;

    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;

      return this;
    }

    public LoginTypeDialog build() {
      String pkgName = context.getPackageName();
      // The noBackDialog style is resolved by name at run time; getIdentifier returns 0 if the app
      // has no such style.
      dialog = new LoginTypeDialog(context, context.getResources().getIdentifier("noBackDialog", "style", pkgName));

      dialog.setWxClickListener(positiveListener);
      dialog.setQqClickListener(negativeListener);
      dialog.setCancelable(cancelable);
      dialog.setOnCancelListener(cancelListener);

      return dialog;
    }

    /**
     * The wrapped listener goes to the QQ button in build, with BUTTON_NEGATIVE as the button
     * code.
     */
    public Builder setNegativeButton(final DialogInterface.OnClickListener listener) {

      negativeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
      };

      return this;

    }
  }

  protected LoginTypeDialog(Context context, int theme) {
    super(context, theme);
    String pkgName = context.getPackageName();
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with no parent so that setContentView can attach it in onCreate.
    contentView = inflater.inflate(context.getResources().getIdentifier("yyb_login", "layout", pkgName), null);

    qqButton = contentView.findViewById(context.getResources().getIdentifier("qq_login_button", "id", pkgName));
    wxButton = contentView.findViewById(context.getResources().getIdentifier("wx_login_button", "id", pkgName));
  }

  private void setWxClickListener(View.OnClickListener listener) {

    wxButton.setOnClickListener(listener);
  }

  private void setQqClickListener(View.OnClickListener listener) {

    qqButton.setOnClickListener(listener);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(contentView);
    // Outside taps never close the dialog, whatever setCancelable was given.
    setCanceledOnTouchOutside(false);
  }
}
