/*
 * Builds a horizontal row of a single-line text box and two icon buttons, only one of which is
 * visible at a time. A search, started by the keyboard's search action, the search button or
 * performSearch, hides the keyboard, locks the box, swaps in the clear button and passes the text
 * to the listener. Clearing reverses each step and then reports onClear.
 */
package com.lorlavio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Search box with a search button that turns into a clear button while a search is active. The
 * box is locked during a search; clearing empties and unlocks it.
 */
public class SearchPanel extends LinearLayout implements View.OnClickListener {

    /**
     * onSearch receives only non-empty text; onClear comes after the box has been emptied and
     * unlocked.
     */
    public interface SearchPanelListener {
        void onSearch(String text);
        void onClear();
    }

    private final EditText mSearchET;
    private final ImageButton mSearchBTN;
    private final ImageButton mClearBTN;
    private SearchPanelListener mListener;

    public SearchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mSearchET = new EditText(context);
        mSearchET.setSingleLine(true);
        mSearchET.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // react only when the key is first pressed
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // IME_NULL is the action reported for the Enter key, so Enter searches just as the
                // search action does.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_NULL) {
                    return false;
                }
                search();
                return true;
            }
        });
        // Zero width with weight 1 gives the box all the width the buttons leave.
        addView(mSearchET, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mSearchBTN = addButton(context, android.R.drawable.ic_menu_search);
        mClearBTN = addButton(context, android.R.drawable.ic_menu_close_clear_cancel);
        mClearBTN.setVisibility(GONE);
    }

    public void setSearchPanelListener(SearchPanelListener listener) {
        mListener = listener;
    }

    /**
     * Puts the text in the box and searches for it, as if typed and confirmed.
     */
    public void performSearch(String text) {
        mSearchET.setText(text);
        search();
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons use this listener, so anything but the search button is the clear
        // button.
        if (v == mSearchBTN) {
            search();
        } else {
            clear();
        }
    }

    private ImageButton addButton(Context context, int icon) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        button.setOnClickListener(this);
        addView(button);
        return button;
    }

    /**
     * An empty box does nothing.
     */
    private void search() {
        String text = mSearchET.getText().toString();
        if (text.length() == 0) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding the keyboard here also covers searches started by the button or by performSearch.
        imm.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
        mSearchET.setEnabled(false);
        mSearchBTN.setVisibility(GONE);
        mClearBTN.setVisibility(VISIBLE);
        // Without a listener the panel still switches state; the text just goes nowhere.
        if (mListener != null) {
            mListener.onSearch(text);
        }
    }

    private void clear() {
        mSearchET.setText(null);
        mSearchET.setEnabled(true);
        mSearchBTN.setVisibility(VISIBLE);
        mClearBTN.setVisibility(GONE);
        if (mListener != null) {
            mListener.onClear();
        }
    }
}
