/*
 * Base fragment activity that inflates the layout a subclass returns from getContentView and, when
 * one is given, attaches a TimeReporter to the header bar image so subclasses can refresh the
 * work-time icon.
 */
package com.lorlavio.sfa;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

public abstract class CompanionFragmentActivity extends FragmentActivity {
    protected static final int EMPTY_LAYOUT = -1;
    TimeReporter timeReporter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContentView() != EMPTY_LAYOUT) {
            setContentView(getContentView());
            ImageView imageView = (ImageView) findViewById(R.id.headerBarIMGTimeReport);
            timeReporter = new TimeReporter(this, imageView);
        }
    }

    protected void refreshWorkTimeIcon() {
        // timeReporter stays null when the subclass returns EMPTY_LAYOUT, so the refresh is
        // skipped.
        if (timeReporter != null) {
            timeReporter.refreshWorkTimeIcon();
        }
    }


    public abstract int getContentView();
}
