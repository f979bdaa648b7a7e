package com.caltavex.mytoodle.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.caltavex.mytoodle.BaseToolbarActivity;

/**
 * Notifies its done-bar callbacks when the back key is pressed
 * before the input method handles it.
 */
public class DoneBarEditText extends EditText {
    private BaseToolbarActivity.OnDoneListener callbacks = null;

    public DoneBarEditText(Context context) {
        super(context);
    }

    public DoneBarEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoneBarEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDoneBarCallbacks(BaseToolbarActivity.OnDoneListener callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Consumes the back key before the input method sees it and calls onDone instead, once, on
     * the key's release. Throws if no callbacks were set.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(callbacks != null) {
                if (event.getAction() == KeyEvent.ACTION_UP)
                    callbacks.onDone();
            } else {
                throw new IllegalStateException("ToodleEditText callbacks not set!");
            }
            ret = true;
        } else {
            ret = super.onKeyPreIme(keyCode, event);
        }
        return ret;
    }
}
