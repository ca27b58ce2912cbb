/*
 * Integer spinner built from an inflated layout with plus and minus buttons around an EditText. A
 * tap steps the value by one. A long press keeps stepping every 100 ms through RepetetiveUpdater
 * until the button is released. Typed text is parsed and clamped between the minimum and the
 * maximum. mValue holds the current number, and INITIAL_VALUE means the field is empty. Every text
 * change, including those made by the buttons, reaches the change listener unless setValue
 * suppresses it.
 */
package com.lorrorio.ui;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorlavio.sfa.R;

public class NumberPicker extends LinearLayout {

	/**
	 * Repeats the increment or decrement while a button is held down
	 * after a long click.
	 */
	class RepetetiveUpdater implements Runnable {
		@Override
		public void run() {
			// Each run steps once and posts a fresh runner, so the chain ends by itself once a
			// release or stop() clears both flags.
			synchronized (NumberPicker.this) {
				if(mAutoIncrement)
					changeValue(+1);
				else
					if(mAutoDecrement)
						changeValue(-1);
				else
					return;

				repeatUpdateHandler.postDelayed(new RepetetiveUpdater(), REPEAT_DELAY);
			}
		}
	}
	
	/**
	 * Marks an empty field rather than a real value.
	 */
	public static final int INITIAL_VALUE = -1;
	private Handler repeatUpdateHandler = new Handler();
	private boolean mAutoIncrement = false;
	private boolean mAutoDecrement = false;

	/**
	 * Defaults that setMinimum and setMaximum fall back to when given a non-positive argument.
	 */
	private static final int MAXIMUM = Integer.MAX_VALUE;
	private static final int MINIMUM = 0;
	private int mMinimum = MINIMUM;
	private int mMaximum = MAXIMUM;

	public int mValue;
	public EditText mETNumberText;

	private static final long REPEAT_DELAY = 100;
	private Button mBTIncrement;
	private Button mBTDecrement;

	// Listeners
	private View.OnClickListener mClickListener;
	private OnNumberChangeListener mChangeListener;

	private boolean mCallListener = true;
	
	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// If no inflater is returned, nothing is inflated and the findViewById calls below find
		// nothing.
		if(li!=null) li.inflate(R.layout.number_picker, this);

		mBTIncrement = (Button) findViewById(R.id.listItemNumberPickerBTPlus);
		mBTIncrement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeValue(+1);
			}
		});

		mBTIncrement.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				synchronized (NumberPicker.this) {
					mAutoIncrement = true;
					repeatUpdateHandler.post(new RepetetiveUpdater());
				}
				// Returning false leaves the long press unconsumed, so Android also delivers a
				// normal click on release, which adds one more step.
				return false;
			}
		});

		mBTIncrement.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				synchronized (NumberPicker.this) {
					// Releasing or cancelling the touch ends auto-repeat. Returning false lets the
					// button still detect its click and long click.
					if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
							&& mAutoIncrement) {
						mAutoIncrement = false;
					}
				}
				return false;
			}
		});
		
		mBTDecrement = (Button) findViewById(R.id.listItemNumberPickerBTMinus);
		mBTDecrement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeValue(-1);
			}
		});
		
		mBTDecrement.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				synchronized (NumberPicker.this) {
					mAutoDecrement = true;
					repeatUpdateHandler.post(new RepetetiveUpdater());
				}
				return false;
			}
		});

		mBTDecrement.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				synchronized (NumberPicker.this) {
					if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
							&& mAutoDecrement) {
						mAutoDecrement = false;
					}
				}
				return false;
			}
		});
		
		mValue = INITIAL_VALUE;
		mETNumberText = (EditText) findViewById(R.id.listItemNumberPickerETNumber);
		mETNumberText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Unlike ExtendedEditText, this fires when focus is lost as well as when it is
				// gained.
				if (mClickListener!=null) {
					mClickListener.onClick(v);
				}
			}
		});

		mETNumberText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)  {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mCallListener) {
					mValue = getNumber(s);
					if (mChangeListener != null) {
						// A missing tag is reported as id 0; a tag that is not an Integer throws
						// ClassCastException.
						Integer objID = (Integer) getTag();
						int id = (objID != null ? objID.intValue() : 0);
						mChangeListener.onNumberChanged(NumberPicker.this, id, mValue);
					}
				}
			}
		});
		
		// Runs the watcher at once, which sets mValue to INITIAL_VALUE through getNumber.
		mETNumberText.setText("");
	}
	
	public void setMinimum(int minimum) {
		// A non-positive minimum resets the minimum to 0.
		if (minimum > 0) {
			mMinimum = minimum;
		} else {
			mMinimum = MINIMUM;
		}		
	}

	/**
	 * A non-positive maximum removes the upper limit.
	 */
	public void setMaximum(int maximum) {
		if (maximum > 0) {
			mMaximum = maximum;
		} else {
			mMaximum = MAXIMUM;
		}
	}

	public void stop() {
		synchronized (this) {
			mAutoIncrement = false;
			mAutoDecrement = false;
		}
	}
	
	/**
	 * Unlike setMaximum, this stores any value, including zero or a negative one.
	 */
	public void setAbsoluteMaximum(int max) {
		mMaximum =  max;
	}
	
	public void setOnNumberChangeListener(OnNumberChangeListener listener) {
		mChangeListener = listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mClickListener = listener;
	}
	
	/**
	 * Requests or clears focus on the EditText
	 */
	public void requestEditTextFocus(boolean focus) {
		if (focus) {
			mETNumberText.requestFocus();
		} else {
			mETNumberText.clearFocus();
		}
	}
	
	/**
	 * With a maximum of 10, typing "25" gives 10 and rewrites the field to "10", which runs the
	 * watcher again with an in-range value. Text that does not parse, such as a number beyond int
	 * range, puts the previous value back into the field.
	 */
	private int getNumber(Editable s) {
		int v = mValue;
		try {
			String str = s.toString();
			if (str.length() == 0) {
				mValue = INITIAL_VALUE;
			} else {
				int n = Integer.parseInt(str);
				if (n > mMaximum) {
					n = mMaximum;
					mETNumberText.setText("" + n);
				} else if (n < mMinimum) {
					n = mMinimum;
					mETNumberText.setText("" + n);
				}
				mValue = n;
			}
		} catch (NumberFormatException e) {
			mValue = v;
			mETNumberText.setText("" + mValue);
		}
		return mValue;
	}

	public void changeValue(int add) {
		// When starting from empty, the value begins at the minimum. A step is applied only when
		// that minimum is 0: plus gives 1, and minus gives -1, which is clamped back to 0. With a
		// minimum of 5, the first press of either button gives 5.
		if (mValue == INITIAL_VALUE) {
			mValue = mMinimum;
			if (mValue == 0) {
				mValue += add;
			}
		} else {
			mValue += add;
		}
		if (mValue < mMinimum) mValue = mMinimum;
		if (mValue > mMaximum) mValue = mMaximum;
		// Setting the text runs the watcher, so the change listener hears the new value before the
		// click listener is called.
		mETNumberText.setText("" + mValue);
		if (mClickListener != null) {
			mClickListener.onClick(mETNumberText);
		}
	}

	public int getValue() {
		return mValue;
	}
	
	/**
	 * INITIAL_VALUE clears the field. Other values are clamped first. With a maximum of 10,
	 * setValue(15) shows 10 and notifies the change listener, while an in-range value is written
	 * silently.
	 */
	public void setValue(int value) {
		if (value == INITIAL_VALUE) {
			mValue = value;
			mETNumberText.setText("");
		} else {
			int n = value;
			boolean ok = true;
			if (n > mMaximum) {
				n = mMaximum;
				ok = false;
			}
			else if (n < mMinimum) {
				n = mMinimum;
				ok = false;
			}
			// Skipped only when clamping still leaves a negative number, which requires a negative
			// absolute maximum.
			if (n >= 0) { 
				mValue = n;
				if (ok) mCallListener = false;
				mETNumberText.setText("" + mValue);
				mCallListener = true;
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Only the child views change state; super is not called, so the layout's own enabled
		// state stays as it was.
		mETNumberText.setEnabled(enabled);
		mBTDecrement.setEnabled(enabled);
		mBTIncrement.setEnabled(enabled);
	}
	
}
