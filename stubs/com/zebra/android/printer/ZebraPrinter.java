// Stand-in for the Zebra printer SDK type of the same name: a device, not rebuilt; only what the app calls.
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnection;

public class ZebraPrinter {

    private final FileUtil mFileUtil;

    ZebraPrinter(ZebraPrinterConnection connection) {
        mFileUtil = new FileUtil(connection);
    }

    public FileUtil getFileUtil() {
        return mFileUtil;
    }
}
