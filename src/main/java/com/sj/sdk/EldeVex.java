/*
 * Adapts JDSDK calls to SJSDK platform callbacks. A lazily created singleton initializes JDSDK.
 * Login, account switch, exit, role reports and payment then each call JDSDK and turn the
 * "message" field of its JSON reply into a numeric SJSDK result. initSDK(params) must run before
 * pay, because it fills the static pay URL that every order sends.
 */
package com.sj.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.eldevex.jdsdk.JDSDK;
import com.eldevex.jdsdk.listener.SDKListener;
import com.ktgame.sj.bean.SJPayParams;
import com.ktgame.sj.bean.SJSDKParams;
import com.ktgame.sj.bean.SJUserExtraData;
import com.ktgame.sj.platform.SJSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class EldeVex {
    private static EldeVex instance;
    /**
     * Filled from the WG_PAY_URL parameter during initSDK and sent with every order in pay; it
     * stays null if pay runs first.
     */
    private static String payUrl;
    private String appID;
    private String appKey;

    private EldeVex() {}

    public static EldeVex getInstance() {
        if (instance == null) {
            instance = new EldeVex();
        }
        return instance;
    }

    /**
     * The parameters are read before JDSDK.init is called, so payUrl is set by the time any
     * callback can lead to a payment.
     */
    public void initSDK(SJSDKParams params) {
        parseSDKParams(params);
        initSDK();
    }

    private void initSDK() {
        JDSDK.init(SJSDK.getInstance().getContext(), new SDKListener() {
            @Override
            public void onComplete(JSONObject json) {
                try {
                    // "success" reports 1 and any other message reports 2. A reply without a
                    // message field only prints the stack trace, and no init result is reported.
                    if (json.getString("message").equals("success")) {
                        SJSDK.getInstance().onInitResult(1, "init success");
                    } else {
                        SJSDK.getInstance().onInitResult(2, "init fail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void parseSDKParams(SJSDKParams params) {
        appID = params.getString("JingDian_APPID");
        appKey = params.getString("JingDian_APPKEY");
        payUrl = params.getString("WG_PAY_URL");
    }

    /**
     * Produces a JSON string such as {"accesstoken":"abc"} for the login callback.
     */
    private String encodeLoginResult(String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("accesstoken", token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public void login() {
        JDSDK.Login(new SDKListener() {
            @Override
            public void onComplete(JSONObject json) {
                try {
                    String message = json.getString("message");
                    // "success" reports 3 with the encoded token, and "fail" reports 4. Any other
                    // message reports nothing. optString keeps a missing access_token from
                    // throwing.
                    if (message.equals("success")) {
                        JSONObject result = json.getJSONObject("result");
                        Log.d("sjsdk", "login result received");
                        String loginResult = EldeVex.this.encodeLoginResult(result.optString("access_token"));
                        SJSDK.getInstance().onLoginResult(3, loginResult);
                    }
                    if (message.equals("fail")) {
                        SJSDK.getInstance().onLoginResult(4, "login failed");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    public void logout() {
        JDSDK.ChangeAccount(new SDKListener() {
            @Override
            public void onComplete(JSONObject json) {
                try {
                    // A successful account change reports 10; any other message reports 11.
                    if (json.getString("message").equals("success")) {
                        SJSDK.getInstance().onLogout(10);
                    } else {
                        SJSDK.getInstance().onLogout(11);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    public void gameExit(Context context) {
        JDSDK.exit(new SDKListener() {
            @Override
            public void onComplete(JSONObject json) {
                try {
                    // Acts only on the "exit" message. When bounced is "true", a confirmation
                    // dialog appears: its positive button finishes the game activity and ends the
                    // process, and its negative button does nothing. Otherwise the game exits at
                    // once. A reply missing either field is ignored silently.
                    if (json.getString("message").equals("exit")) {
                        if (json.getString("bounced").equals("true")) {
                            new AlertDialog.Builder(context).setTitle("\u786e\u8ba4\u9000\u51fa\u6e38\u620f\uff1f")
                                    .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SJSDK.getInstance().getContext().finish();
                                    System.exit(0);
                                }
                            }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            }).show();
                        } else {
                            SJSDK.getInstance().getContext().finish();
                            System.exit(0);
                        }
                    }
                } catch (JSONException e) {}
            }
        });
    }

    public void submitGameData(SJUserExtraData data) {
        // Type 2 reports role creation, 3 reports a login and 4 a level-up; any other type sends
        // nothing. Each report converts the server ID to a String.
        if (data.getDataType() == 2) {
            JDSDK.CreateRoleReport(data.getRoleID(), String.valueOf(data.getServerID()),
                    data.getServerName(), data.getRoleName());
        } else if (data.getDataType() == 3) {
            JDSDK.LoginReport(data.getRoleID(), String.valueOf(data.getServerID()));
        } else if (data.getDataType() == 4) {
            JDSDK.UpGradeReport(data.getRoleID(), String.valueOf(data.getServerID()),
                    data.getRoleLevel());
        }
    }

    public void pay(SJPayParams data) {
        // The price goes through String.valueOf and parseDouble, so any numeric price type becomes
        // a double. The order ID is passed twice, and the static payUrl is sent with it.
        JDSDK.order(Double.parseDouble(String.valueOf(data.getPrice())), data.getProductName(), data.getProductDesc(),
                data.getOrderID(), payUrl, data.getServerName(), data.getRoleName(), data.getOrderID(),
                new SDKListener() {
            @Override
            public void onComplete(JSONObject json) {
                try {
                    // "success" reports 12; any other message reports 13.
                    if (json.getString("message").equals("success")) {
                        SJSDK.getInstance().onPayResult(12, "pay success");
                    } else {
                        SJSDK.getInstance().onPayResult(13, "pay failed!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
