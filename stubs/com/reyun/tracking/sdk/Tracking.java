/*
 * Unlike the real Reyun SDK, nothing is sent to Reyun's servers; events are only logged and kept,
 * and channelId, paymentType and currency are dropped.
 */
package com.reyun.tracking.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Reyun tracking report service: each event is logged and kept in events. */
public class Tracking {
    public static final List<String> events = new ArrayList<>();

    private static void record(String event) {
        events.add(event);
        Log.i("Tracking", event);
    }

    public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
        record("init " + appKey);
    }

    public static void setRegisterWithAccountID(String accountId) {
        record("register " + accountId);
    }

    public static void setLoginSuccessBusiness(String accountId) {
        record("login " + accountId);
    }

    public static void setPaymentStart(String transactionId, String paymentType, String currency, float amount) {
        record("paymentStart " + transactionId + " " + amount);
    }

    public static void setPayment(String transactionId, String paymentType, String currency, float amount) {
        record("payment " + transactionId + " " + amount);
    }

    public static void exitSdk() {
        record("exit");
    }
}
