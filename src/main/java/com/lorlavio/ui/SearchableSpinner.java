/*
 * Replaces the spinner's drop-down with a dialog holding a filter box above a list. performClick
 * builds the list from the spinner's own adapter through filter and rebuilds it on every edit of
 * the filter text. A tap on a row selects the matching spinner position and closes the dialog.
 */
package com.lorlavio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner whose drop-down is a dialog listing the adapter's items under a filter box. The
 * adapter stays the one set by the caller; choosing an item selects its position, which notifies
 * the OnItemSelectedListener as a normal selection does.
 */
public class SearchableSpinner extends Spinner {

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        Context context = getContext();
        // positions maps each row of the filtered list to its index in the spinner's adapter, and
        // filter keeps it in step with labels.
        final List<Integer> positions = new ArrayList<Integer>();
        final ArrayAdapter<String> labels = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        // An empty phrase lists every item, since every label contains it.
        filter("", positions, labels);

        EditText filterET = new EditText(context);
        filterET.setSingleLine(true);
        filterET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString(), positions, labels);
            }
        });
        ListView list = new ListView(context);
        list.setAdapter(labels);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(filterET);
        layout.addView(list);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row index is translated back: with items Apple, Pear and Plum and the filter
                // "pl", rows 0 and 1 hold positions 0 and 2, so tapping row 1 selects Plum.
                setSelection(positions.get(position));
                dialog.dismiss();
            }
        });
        // The spinner's own drop-down is never opened, since super.performClick is not called.
        return true;
    }

    /**
     * Lists the items whose text contains the phrase, ignoring case, with their spinner positions.
     */
    private void filter(String phrase, List<Integer> positions, ArrayAdapter<String> labels) {
        String lowerPhrase = phrase.toLowerCase();
        positions.clear();
        labels.clear();
        for (int i = 0; i < getAdapter().getCount(); i++) {
            // Items are matched by their string form, so an item's toString decides what is listed
            // and searched.
            String label = String.valueOf(getAdapter().getItem(i));
            if (label.toLowerCase().contains(lowerPhrase)) {
                positions.add(i);
                labels.add(label);
            }
        }
    }
}
