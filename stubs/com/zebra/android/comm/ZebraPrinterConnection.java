// Stand-in for the Zebra printer SDK interface of the same name: a device, not rebuilt; only what the app calls.
package com.zebra.android.comm;

public interface ZebraPrinterConnection {

    void open() throws ZebraPrinterConnectionException;

    boolean isConnected();

    void close() throws ZebraPrinterConnectionException;

    void write(byte[] data) throws ZebraPrinterConnectionException;
}
