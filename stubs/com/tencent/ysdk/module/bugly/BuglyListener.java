package com.tencent.ysdk.module.bugly;

/** Stand-in for YSDK's crash-report listener. */
public interface BuglyListener {
    byte[] OnCrashExtDataNotify();
    String OnCrashExtMessageNotify();
}
