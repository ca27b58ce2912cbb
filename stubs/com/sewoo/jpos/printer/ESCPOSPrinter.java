// Stand-in for the Sewoo printer SDK class of the same name: a device, not rebuilt; text goes to the connected port one byte per char, a bitmap as a marker line.
package com.sewoo.jpos.printer;

import android.graphics.Bitmap;

import com.sewoo.port.android.BluetoothPort;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ESCPOSPrinter {

    private final BluetoothPort mPort = BluetoothPort.getInstance();

    public int printerCheck() {
        return mPort.isConnected() ? 0 : -1;
    }

    public int status() {
        // This stub always returns 0, while the SDK reads the status from the printer.
        return 0;
    }

    public void setAsync(boolean async) {
    }

    public void printNormal(String data) {
        mPort.write(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void lineFeed(int lines) {
        for (int i = 0; i < lines; i++) {
            printNormal("\n");
        }
    }

    public void printBitmap(Bitmap bitmap, int alignment) throws IOException {
        printNormal("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]\n");
    }
}
