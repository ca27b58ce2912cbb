// Stand-in for the Sewoo printer SDK class of the same name: a device, not rebuilt; connects only to a paired Bluetooth device and writes to the same output file as the Zebra stand-in.
package com.sewoo.port.android;

import android.bluetooth.BluetoothDevice;

import com.zebra.android.comm.BluetoothPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;

import java.io.IOException;

public class BluetoothPort {

    private static final BluetoothPort sInstance = new BluetoothPort();

    private BluetoothPrinterConnection mConnection;

    public static BluetoothPort getInstance() {
        return sInstance;
    }

    public void connect(BluetoothDevice device) throws IOException {
        connect(device.getAddress());
    }

    public void connect(String address) throws IOException {
        BluetoothPrinterConnection connection = new BluetoothPrinterConnection(address);
        try {
            connection.open();
        } catch (ZebraPrinterConnectionException e) {
            throw new IOException(e.getMessage());
        }
        mConnection = connection;
    }

    public void disconnect() throws IOException, InterruptedException {
        // This stub only forgets the connection, while the SDK's disconnect closes the socket.
        mConnection = null;
    }

    public boolean isConnected() {
        return mConnection != null;
    }

    public void write(byte[] data) {
        try {
            if (mConnection != null) {
                mConnection.write(data);
            }
        } catch (ZebraPrinterConnectionException e) {
        }
    }
}
