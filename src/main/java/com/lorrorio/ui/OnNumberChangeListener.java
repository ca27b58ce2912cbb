/*
 * Callback from NumberPicker carrying the picker, its Integer tag as the id (0 when there is
 * none), and the new value.
 */
package com.lorrorio.ui;

import android.view.View;

public interface OnNumberChangeListener {
	void onNumberChanged(View v, int id, int value);
}
