package com.eldevex.jdsdk.listener;

/**
 * Told by ButtonStateBinder whether every watched field holds text.
 */
public interface IEditTextChangeListener {
    void buttonColorChange(boolean isHasContent);
}
