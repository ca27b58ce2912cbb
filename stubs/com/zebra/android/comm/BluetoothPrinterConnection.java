// Stand-in for the Zebra printer SDK class of the same name: a device, not rebuilt; opens only to a paired Bluetooth device and appends what is written to <app files dir>/printer-<MAC with '-' for ':'>.txt (the Sewoo stand-in uses it too).
package com.zebra.android.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

public class BluetoothPrinterConnection implements ZebraPrinterConnection {

    private final String mMacAddress;
    private File mFile;

    public BluetoothPrinterConnection(String macAddress) {
        mMacAddress = macAddress;
    }

    @Override
    public void open() throws ZebraPrinterConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (device.getAddress().equalsIgnoreCase(mMacAddress)) {
                    try {
                        // a library has no Context of its own: take the running Application's
                        Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                        mFile = new File(app.getFilesDir(), "printer-" + mMacAddress.replace(':', '-') + ".txt");
                        return;
                    } catch (ReflectiveOperationException e) {
                        break;
                    }
                }
            }
        }
        throw new ZebraPrinterConnectionException("Cannot connect to " + mMacAddress);
    }

    @Override
    public boolean isConnected() {
        return mFile != null;
    }

    /**
     * Only forgets the file, so no socket stays open between writes, whereas the SDK's Bluetooth
     * connection holds one until close.
     */
    @Override
    public void close() throws ZebraPrinterConnectionException {
        mFile = null;
    }

    @Override
    public void write(byte[] data) throws ZebraPrinterConnectionException {
        if (mFile == null) {
            throw new ZebraPrinterConnectionException("Not connected");
        }
        try {
            FileOutputStream out = new FileOutputStream(mFile, true);
            out.write(data);
            out.close();
        } catch (IOException e) {
            throw new ZebraPrinterConnectionException(e.getMessage());
        }
    }
}
