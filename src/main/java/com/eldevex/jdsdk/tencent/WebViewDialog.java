/*
 * Activity that shows a payment page in a WebView and then asks the server whether the order was
 * paid. Callers set the static payUrl, orderId and payListener before starting it. onCreate reads
 * the game and channel IDs and the stored access token, then loadPayPage opens payUrl. Links that
 * are not http or https are handed to other apps. Tapping the complete view checks the order under
 * a 30-second LoadingDialog and reports the outcome to payListener; codes 1 and 0 also close the
 * activity. Leaving the activity resets YybPayManager.payInProgress.
 */
package com.eldevex.jdsdk.tencent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.eldevex.jdsdk.listener.PayListener;
import com.eldevex.jdsdk.utils.DebugLog;
import com.eldevex.jdsdk.utils.HttpGetUtils;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.ResUtils;
import com.eldevex.jdsdk.utils.ResponseDialogs;
import com.eldevex.jdsdk.utils.PrefsUtils;
import com.eldevex.jdsdk.utils.ToastUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewDialog extends Activity {

  private WebView webView;
  private TextView completeView;
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Static and read once in onCreate, so it must be set before the activity starts.
   */
  public static String payUrl;
  /**
   * Sent as order_no in the check URL when the complete view is tapped.
   */
  public static String orderId;
  private String gameId;
  private String packageId;
  private String accessToken;

  /**
   * Called directly inside the order check's onResult, before the main-thread cleanup is posted.
   */
  public static PayListener payListener;

  private void loadPayPage(String payUrl) {
    webView = findViewById(ResUtils.getViewId(this, "wv_pay"));
    completeView = findViewById(ResUtils.getViewId(this, "tv_complete"));
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself; true means the URL was handled
        // here.
        boolean ret = false;
        // 非 http(s) 链接交给系统应用处理，http(s) 链接仍由 WebView 加载
        if (!(url.startsWith("http:") || url.startsWith("https:"))) {
          // A weixin: link with no WeChat installed shows a toast and returns false, so it is not
          // handed to another app.
          if (url.startsWith("weixin:")) {
            if (!isWeChatInstalled(WebViewDialog.this)) {
              ToastUtils.showShortToast(WebViewDialog.this, "手机未安装微信");
              return ret;
            }
          }
          // If no app can start, the exception is swallowed and the URL still counts as handled.
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The browsable category limits matches to activities that accept links from a
            // browser, and clearing the component and selector leaves resolution to that match.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
          } catch (Exception e) {

          }
          return true;
        }
        return ret;
      }


    });

    webView.loadUrl(payUrl);

    completeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The check sends the order number, the access token read in onCreate, and the app's
        // metadata IDs.
        String url = "https://api.sdk.example/index.php?r=order/check&order_no=" + orderId +
                "&access_token=" + accessToken + "&game_id=" + gameId + "&package_id=" + packageId;
        // On a 30000 ms timeout the toast shows and the dialog closes itself; nothing cancels the
        // request, which keeps running.
        final LoadingDialog loadingDialog = LoadingDialog.createWithTimeout(WebViewDialog.this, 30 * 1000, new LoadingDialog.TimeoutListener() {
          @Override
          public void onTimeout(LoadingDialog dialog) {
            ToastUtils.showShortToast(WebViewDialog.this, "连接超时,请检查下网络!");
          }
        });
        HttpGetUtils.fetchInBackground(url, new HttpGetUtils.StringCallback() {
          @Override
          public void onResult(String response) {
            DebugLog.log("TAG", "payResult：" + response);
            // no reply, or one that is not JSON or has no code, ends the payment as failed, as
            // code 0 does
            JSONObject result = new JSONObject();
            try {
              result = new JSONObject(response == null ? "{}" : response);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            try {
              // Read as a string, so a numeric 1 or 0 in the reply also matches. A missing code
              // defaults to "0", which ends the payment as failed.
              String code = result.optString("code", "0");
              if (code.equals("1")) {
                result.put("message","success");
                payListener.onComplete(result);
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    loadingDialog.dismiss();
                    finish();
                    YybPayManager.payInProgress = false;
                  }
                });
              } else if (code.equals("0")) {
                result.put("message", "fail");
                payListener.onComplete(result);
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    loadingDialog.dismiss();
                    finish();
                    YybPayManager.payInProgress = false;
                  }
                });
              } else {
                // Any other code is reported as fail and passed to ResponseDialogs; this branch
                // does not close the activity or the loading dialog.
                result.put("message", "fail");
                payListener.onComplete(result);
                ResponseDialogs.handleResultCode(mainHandler, WebViewDialog.this, result);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
      }
    });

  }

  /**
   * Checks every installed package for com.tencent.mm and stops at the first match; a null list
   * gives false.
   */
  public static boolean isWeChatInstalled(Context context) {
    boolean isInstall = false;
    List<PackageInfo> packageInfos = context.getPackageManager()
            .getInstalledPackages(0);
    if (packageInfos != null) {
      for (int i = 0; i < packageInfos.size(); i++) {
        String pn = packageInfos.get(i).packageName;
        if (pn.equals("com.tencent.mm")) { // 微信的包名
          isInstall = true;
          break;
        }
      }
    }
    return isInstall;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ResUtils.getLayoutId(this, "jd_paywebview_dialog"));
    gameId = MetaDataUtils.getMetaData(this, "JDAppId");
    packageId = MetaDataUtils.getMetaData(this, "JDChannelId");
    accessToken = PrefsUtils.getDefault(this).getString("access_token");
    loadPayPage(payUrl);
  }

  @Override
  protected void onDestroy() {
    // The WebView is removed from its parent before destroy, and only if loadPayPage has already
    // found it.
    if (webView != null) {
      ViewGroup parent = (ViewGroup) webView.getParent();
      if (parent != null) {
        parent.removeView(webView);
      }
      webView.destroy();
    }
    // leaving the page ends the payment in progress, so that the next order may start
    YybPayManager.payInProgress = false;

    super.onDestroy();
  }
}
