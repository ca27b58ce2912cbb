// Stand-in for the Zebra printer SDK enum of the same name: a device, not rebuilt; only the value the app uses.
package com.zebra.android.printer;

public enum PrinterLanguage {
    CPCL
}
