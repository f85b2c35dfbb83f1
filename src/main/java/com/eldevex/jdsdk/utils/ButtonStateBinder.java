/*
 * Keeps a button enabled only while every bound EditText holds text. Builder takes the button, and
 * setEditTexts stores the fields and attaches one InputWatcher to each. On every text change the
 * watcher runs allFilled over all fields, then enables or disables the button and reports the same
 * boolean to the static listener, which all Builders share. setListener has to be called before
 * the first edit, because the watcher calls the listener without a null check.
 */
package com.eldevex.jdsdk.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.eldevex.jdsdk.listener.IEditTextChangeListener;

/**
 * description: 该类用于控制按钮的状态
 */

public class ButtonStateBinder {
    /**
     * Shared by every Builder and set by setListener; the latest call wins.
     */
    static IEditTextChangeListener listener;

    /**
     * 设置监听器
     */
    public static void setListener(IEditTextChangeListener listener) {
        ButtonStateBinder.listener = listener;
    }

    public static class Builder {

        /**
         * 要监听的EditText
         */
        private EditText[] editTexts;
        /**
         * 要设置的button
         */
        private Button button;

        public Builder(Button button) {
            this.button = button;
        }

        private void addWatchers() {
            for (EditText editText : editTexts) {
                // Each call of setEditTexts adds another watcher to each field, so binding the
                // same fields twice makes every edit run the check twice.
                editText.addTextChangedListener(new InputWatcher());
            }

        }

        private class InputWatcher implements TextWatcher {


            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The button's state is set only on the first text change, not when the fields are
                // bound.
                if (allFilled()) {
                    listener.buttonColorChange(true);
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                    listener.buttonColorChange(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        }

        private boolean allFilled() {
            for (EditText editText : editTexts) {
                // Appending "" turns the Editable into a String. With an empty field array the
                // loop never runs and the result is true.
                String str = editText.getText() + "";
                if (TextUtils.isEmpty(str)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 设置要操作的EditTexts
         */
        public Builder setEditTexts(EditText... editTexts) {
            this.editTexts = editTexts;
            addWatchers();
            return this;
        }
    }
}
