/*
 * Locks a verification-code button during a countdown. onTick disables it, swaps in the
 * "jd_bt_login" drawable and shows the remaining whole seconds. onFinish restores the prompt text,
 * the "jd_bt_true" drawable and clickability; callers begin the countdown with CountDownTimer's
 * start().
 */
package com.eldevex.jdsdk.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * description: 验证码计时器
 */

public class CodeCountDownTimer extends CountDownTimer {
    private Button button;
    private Context context;

    public CodeCountDownTimer(Context context,Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        this.context = context;
    }


    @Override
    public void onFinish() {
        //将秒数数字改成提示字样
        button.setText("获取验证码");
        button.setBackgroundResource(ResUtils.getDrawableId(context,"jd_bt_true"));
        //设置可点击
        button.setEnabled(true);
    }

    /**
     * Integer division truncates, so 59500 ms left shows as "59s".
     */
    @Override
    public void onTick(long millisUntilFinished) {
        //设置为不可点击
        button.setEnabled(false);
        //更改按钮背景色
        button.setBackgroundResource(ResUtils.getDrawableId(context,"jd_bt_login"));
        //将秒数数字回显在button上
        button.setText((millisUntilFinished / 1000) +"s");
    }
}
