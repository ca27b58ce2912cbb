// Stand-in for the Zebra printer SDK class of the same name: a device, not rebuilt; only what the app calls.
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnection;

public class ZebraPrinterFactory {

    /**
     * The language is ignored here, whereas the SDK builds a printer for the command language
     * given.
     */
    public static ZebraPrinter getInstance(PrinterLanguage language, ZebraPrinterConnection connection) {
        return new ZebraPrinter(connection);
    }
}
