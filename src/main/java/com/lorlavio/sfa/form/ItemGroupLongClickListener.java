package com.lorlavio.sfa.form;

/**
 * Listener for long clicks on item groups.
 */
public interface ItemGroupLongClickListener {
    /**
     * Called when an item group is long clicked.
     *
     * @param position group position
     */
    void onItemGroupLongClick(int position);
}
