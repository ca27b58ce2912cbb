// Stand-in for the Zebra printer SDK class of the same name: a device, not rebuilt; only what the app calls.
package com.zebra.android.comm;

public class ZebraPrinterConnectionException extends Exception {

    public ZebraPrinterConnectionException(String message) {
        super(message);
    }
}
