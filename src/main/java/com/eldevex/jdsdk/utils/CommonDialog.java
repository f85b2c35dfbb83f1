/*
 * Builds a modal dialog from the "jd_error_dialog" layout with a title, a message and one confirm
 * button. The Builder collects the texts, the listener and a style resource id, and build passes
 * them to the constructor. onCreate sets the layout, makes the dialog non-cancelable and calls
 * initViews, which fills the views found by resource name and wires the button to the listener.
 * The views exist only after onCreate, which Dialog runs when the dialog is first created or
 * shown.
 */
package com.eldevex.jdsdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CommonDialog extends Dialog{
    private final String title;
    private final String message;
    private final String button;
    private final OnButtonClickListener listener;
    private final Context context;

    public CommonDialog(@NonNull Context context, @StyleRes int style, String title, String message, String button, OnButtonClickListener listener) {
        super(context, style);
        this.title = title;
        this.message = message;
        this.button = button;
        this.listener = listener;
        this.context = context;
    }

    /**
     * Each text replaces the layout's own text only when non-empty, so null or "" keeps what the
     * layout defines.
     */
    private void initViews(Context context) {
        Button btnSure = findViewById(ResUtils.getViewId(context,"jd_btn_confirm"));
        TextView tvTitle = findViewById(ResUtils.getViewId(context,"jd_tv_title"));
        TextView tvMessage = findViewById(ResUtils.getViewId(context,"jd_tv_message"));

        if(!TextUtils.isEmpty(title)){
            tvTitle.setText(title);
        }
        if(!TextUtils.isEmpty(message)){
            tvMessage.setText(message);
        }
        if(!TextUtils.isEmpty(button)){
            btnSure.setText(button);
        }
        btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(CommonDialog.this, v);
                    }else {
                        // A click needs a listener; with none set, the click throws a
                        // NullPointerException.
                        throw new NullPointerException("clicklistener is not null");
                    }
                }
        });
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayoutId(context,"jd_error_dialog"));
        // The back key and touches outside no longer close the dialog, so it closes only when code
        // dismisses or cancels it.
        setCancelable(false);
        initViews(context);
    }

    public interface OnButtonClickListener{
        void onClick(Dialog dialog, View view);
    }

    public static class Builder{
        private Context context;
        private String title,message,button;
        private OnButtonClickListener listener;
        private int style;

        /**
         * Package-private, so only classes in this package can start a Builder; style is a style
         * resource id handed to Dialog.
         */
        Builder(Context context,int style){
            this.context = context;
            this.style = style;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setButton(String button,OnButtonClickListener listener){
            this.button = button;
            this.listener = listener;
            return this;
        }

        public CommonDialog build(){
            return new CommonDialog(context,
                    style,
                    title,
                    message,
                    button,
                    listener
                    );
        }
    }

}
