package com.lorlavio.fix;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;

/**
 * A row scrolled off the list keeps its focused EditText, which then steals input meant for the
 * row the view is reused for. Clearing the focus and hiding the keyboard prevents that.
 */
public class UnfocusRecyclerListener implements AbsListView.RecyclerListener {
    private final Context mContext;

    public UnfocusRecyclerListener(Context context) {
        mContext = context;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // findFocus searches only this row's subtree, so focus held elsewhere in the list is left
        // alone.
        View focused = view.findFocus();
        if (focused instanceof EditText) {
            focused.clearFocus();
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The keyboard is hidden too, since clearing focus alone may leave it up over the
                // reused row.
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }
}
