/*
 * Callback from ExtendedEditText carrying its Integer tag as the id, the view itself, and the new
 * text.
 */
package com.lorrorio.ui;

import android.view.View;

public interface OnTextChangeListener {
	void onTextChange(int id, View v, String text);
}
