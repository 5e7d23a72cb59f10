package com.branezo.inky_secure;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A fixed version of EditText with password style applied.
 */
public class PasswordEditTextFixed extends EditText {
    /**
     * Each constructor ends with applyPasswordStyle, so fields inflated from a layout and fields
     * built in code are masked the same way.
     */
    public PasswordEditTextFixed(Context context) {
        super(context);
        applyPasswordStyle();
    }

    public PasswordEditTextFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyPasswordStyle();
    }

    public PasswordEditTextFixed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyPasswordStyle();
    }

    // Use the default typeface and mask the entered text.
    private void applyPasswordStyle() {
        setTypeface(Typeface.DEFAULT);
        setTransformationMethod(new PasswordTransformationMethod());
    }
}
