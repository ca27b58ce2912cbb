/*
 * Captures the fixed texts of the audit report at construction: header, footer and assortment
 * title come from the selected project's options, while the availability and both signature labels
 * come from string resources. Values are read once, so a later project change is not reflected in
 * an existing instance.
 */
package com.lorlavio.sfa.datadefs;

import android.content.res.Resources;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.R;

public class ReportAuditLabels {
    private final String header;
    private final String availability;
    private final String checkingAssortment;
    private final String partnerSignature;
    private final String batSignature;
    private final String footer;

    public ReportAuditLabels(Resources resources) {
        this.header = App.getSelectedProject().options.print_report_header;
        this.availability = resources.getString(R.string.report_audit_availability);
        // The assortment section title comes from the project's productsName option, not from a
        // string resource.
        this.checkingAssortment = App.getSelectedProject().options.productsName;
        this.partnerSignature = resources.getString(R.string.report_audit_partner_signature);
        this.batSignature = resources.getString(R.string.report_audit_bat_signature);
        this.footer = App.getSelectedProject().options.print_report_footer;
    }

    public String getHeader() {
        return header;
    }

    public String getAvailability() {
        return availability;
    }

    public String getCheckingAssortment() {
        return checkingAssortment;
    }

    public String getPartnerSignature() {
        return partnerSignature;
    }

    public String getBatSignature() {
        return batSignature;
    }

    public String getFooter() {
        return footer;
    }
}
