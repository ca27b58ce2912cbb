package com.lorlavio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * EditText that tells its listener when the soft keyboard is closed, either by BACK or by the
 * keyboard's done action.
 */
public class EditTextExtended extends EditText {

    public interface OnKeyboardCloseListener {
        void onKeyboardClose();
    }

    private OnKeyboardCloseListener mKeyboardCloseListener;

    public EditTextExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardCloseListener(OnKeyboardCloseListener listener) {
        mKeyboardCloseListener = listener;
    }

    /**
     * BACK reaches this before the keyboard consumes it to close itself.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up notifies, so one BACK press calls the listener once, not twice.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mKeyboardCloseListener != null) {
            mKeyboardCloseListener.onKeyboardClose();
        }
        // The listener does not consume the key; super still handles it so the keyboard closes.
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode) {
        // The normal editor action runs first, then the listener.
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE && mKeyboardCloseListener != null) {
            mKeyboardCloseListener.onKeyboardClose();
        }
    }
}
