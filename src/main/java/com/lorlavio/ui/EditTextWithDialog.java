package com.lorlavio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.EditText;

import com.lorrorio.ui.ExtendedEditText;

/**
 * Field that is not typed into directly: a click opens a dialog titled with the field title, and
 * confirming it sets the text with setText, so the change listener fires. The field takes no
 * focus, so no keyboard opens over the list.
 */
public class EditTextWithDialog extends ExtendedEditText {
    protected String mFieldTitle;

    public EditTextWithDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without focus, a tap only reaches performClick and never opens the keyboard on the field
        // itself.
        setFocusable(false);
    }

    public void setFieldTitle(String title) {
        mFieldTitle = title;
    }

    @Override
    public boolean performClick() {
        // super runs the click listeners and feedback first. true is returned even when disabled,
        // so the click counts as handled.
        super.performClick();
        if (isEnabled()) {
            showDialog();
        }
        return true;
    }

    protected void showDialog() {
        final EditText input = new EditText(getContext());
        // The input starts with the current text and the cursor at its end.
        input.setText(getText());
        input.setSelection(input.length());
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(mFieldTitle)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK writes back; Cancel leaves the field unchanged.
                        setText(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Opens the keyboard with the dialog so typing can start at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
}
