/*
 * Builds a postcode input from two numeric boxes, limited to two and three digits, with a plain
 * "-" label between them in one horizontal row. getText joins the boxes and setText splits
 * incoming text back into them, while enabled and focus settings are passed on to both boxes.
 * Typing the second digit of the first part moves focus to the second part.
 */
package com.lorlavio.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Postcode typed as two digits, a fixed "-" and three digits; the text is "NN-NNN", or empty when
 * both parts are empty.
 */
public class EditTextPostcode extends LinearLayout {
    private final EditText mPrefixET;
    private final EditText mPostfixET;

    public EditTextPostcode(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mPrefixET = addPart(context, 2);
        TextView separator = new TextView(context);
        separator.setText("-");
        addView(separator);
        mPostfixET = addPart(context, 3);
        // The second digit moves the cursor on to the last three.
        mPrefixET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The focus check keeps setText, when called while the first box is not focused,
                // from pulling focus to the second box.
                if (s.length() == 2 && mPrefixET.hasFocus()) {
                    mPostfixET.requestFocus();
                }
            }
        });
    }

    public String getText() {
        String prefix = mPrefixET.getText().toString();
        String postfix = mPostfixET.getText().toString();
        // Only both parts empty give the empty string; a partial entry keeps the dash, as "12-"
        // when just the first part is filled.
        if (prefix.length() == 0 && postfix.length() == 0) {
            return "";
        }
        return prefix + "-" + postfix;
    }

    /**
     * Takes "NN-NNN" (or the five digits alone); null empties both parts.
     */
    public void setText(String text) {
        String digits = text == null ? "" : text.replace("-", "");
        // Up to two leading digits go to the first part and the rest to the second: "12-345"
        // becomes "12345", split as "12" and "345", while "1" gives "1" and an empty second part.
        int split = Math.min(2, digits.length());
        mPrefixET.setText(digits.substring(0, split));
        mPostfixET.setText(digits.substring(split));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The group's own enabled state does not reach its children, so each box is set as well.
        super.setEnabled(enabled);
        mPrefixET.setEnabled(enabled);
        mPostfixET.setEnabled(enabled);
    }

    /**
     * Applies to the two parts only; the group itself never takes focus.
     */
    @Override
    public void setFocusable(boolean focusable) {
        mPrefixET.setFocusable(focusable);
        mPostfixET.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        mPrefixET.setFocusableInTouchMode(focusableInTouchMode);
        mPostfixET.setFocusableInTouchMode(focusableInTouchMode);
    }

    private EditText addPart(Context context, int digits) {
        EditText part = new EditText(context);
        part.setInputType(InputType.TYPE_CLASS_NUMBER);
        part.setFilters(new InputFilter[] { new InputFilter.LengthFilter(digits) });
        // Zero width with a weight equal to the digit count shares the row 2 to 3 between the
        // boxes.
        addView(part, new LayoutParams(0, LayoutParams.MATCH_PARENT, digits));
        return part;
    }
}
