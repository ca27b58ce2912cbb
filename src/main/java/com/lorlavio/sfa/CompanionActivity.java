package com.lorlavio.sfa;

import com.lorlavio.sfa.datadefs.TimeReport;

/**
 * Base of the app's screens: CompanionFragmentActivity sets the layout from getContentView() and
 * the header's TimeReporter; this adds the work-time calls the screens make.
 */
public abstract class CompanionActivity extends CompanionFragmentActivity {

    /**
     * False both when the screen has no header reporter and when the reporter declines the report.
     */
    protected boolean reportTime(TimeReport timeReport) {
        return timeReporter != null && timeReporter.reportTime(timeReport);
    }

    protected void showTimeReportDialog() {
        if (timeReporter != null) {
            timeReporter.showTimeReportDialog();
        }
    }
}
