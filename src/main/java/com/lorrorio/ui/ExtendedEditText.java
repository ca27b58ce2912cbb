/*
 * Text field that can cap its length, switch to decimal input, and report each edit to a listener
 * along with an Integer id taken from its view tag. Gaining focus is forwarded to the stored click
 * listener. setTextOverride changes the text without notifying the change listener.
 */
package com.lorrorio.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.lorlavio.sfa.filter.DecimalDigitsInputFilter;

public class ExtendedEditText extends EditText {
	private OnTextChangeListener mChangeListener;
	private OnClickListener mClickListener;
	/**
	 * Cleared only inside setTextOverride, so programmatic text does not reach the change
	 * listener.
	 */
	private boolean mCallListener = true;
	/**
	 * Zero or less means no length cap.
	 */
	private int mMaxLength = 0;

	public ExtendedEditText(Context context) {
		super(context);
		initEditText();
	}

	public ExtendedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEditText();
	}
	
	public void setMaxLength(int maxLength) {
		mMaxLength = maxLength;
	}
	
	public void setNumeric() {
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		setFilters(new InputFilter[] { new DecimalDigitsInputFilter() });
	}
	
	public void setOnTextChangeListener(OnTextChangeListener listener) {
		mChangeListener = listener;
	}

	/**
	 * The listener is kept here instead of being registered on the view, so it runs when the field
	 * gains focus rather than on taps.
	 */
	public void setOnClickListener(OnClickListener listener) {
		mClickListener = listener;
	}

	public void setTextOverride(final CharSequence text) {
		// The watcher runs synchronously inside setText, so the flag can be restored right after
		// the call.
		mCallListener = false;
		super.setText(text);
		mCallListener = true;
	}
	
	private void initEditText() {
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && mClickListener != null) {
					mClickListener.onClick(v);
				}
			}
		});

		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mMaxLength > 0 && s.length() > mMaxLength) {
					Editable source = getText();
					// Cuts the excess tail. Pasting "123456" with a cap of 4 leaves "1234" and
					// puts the cursor at position 4.
					source.delete(mMaxLength, s.length());
					setText(source);
					setSelection(mMaxLength);
				}
				if (mCallListener) {
					// Assumes the tag, if set, is an Integer; any other type throws
					// ClassCastException. A null tag skips the listener, which takes an int.
					Integer objID = (Integer) getTag();
					String txt = s.toString();
					if (mChangeListener != null && objID != null) {
						mChangeListener.onTextChange(objID, ExtendedEditText.this, txt);
					}
				}
			}
		});
	}
}
