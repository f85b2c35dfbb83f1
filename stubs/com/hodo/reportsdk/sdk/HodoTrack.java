package com.hodo.reportsdk.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the HodoTrack report service: each event is logged and kept in events. A payment
 * report is taken the first time an order number comes, and refused (false) on a repeat.
 */
public class HodoTrack {
    public static final List<String> events = new ArrayList<>();
    private static final Set<String> reportedOrders = new HashSet<>();

    private static void record(String event) {
        events.add(event);
        Log.i("HodoTrack", event);
    }

    public static void initReport(Context context, String appKey, String channelId) {
        record("init " + appKey + " " + channelId);
    }

    public static void resgisterReport(Context context, String gameUserId) {
        record("register " + gameUserId);
    }

    public static void loginReport(Context context, String gameUserId) {
        record("login " + gameUserId);
    }

    public static void startpayReport(Context context, String amount, String orderNo, String gameUserId) {
        record("startpay " + amount + " " + gameUserId);
    }

    public static boolean paymentReport(Context context, String amount, String orderNo, String gameUserId) {
        if (!reportedOrders.add(orderNo)) {
            return false;
        }
        record("payment " + amount + " " + orderNo + " " + gameUserId);
        return true;
    }
}
