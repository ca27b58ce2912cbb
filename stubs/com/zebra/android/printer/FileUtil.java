// Stand-in for the Zebra printer SDK file utility of the same name: a device, not rebuilt; sends a file's bytes over the connection, the printer holds no files.
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

    private final ZebraPrinterConnection mConnection;

    FileUtil(ZebraPrinterConnection connection) {
        mConnection = connection;
    }

    public void sendFileContents(String filePath) throws ZebraPrinterConnectionException {
        try {
            mConnection.write(Files.readAllBytes(new File(filePath).toPath()));
        } catch (IOException e) {
            throw new ZebraPrinterConnectionException(e.getMessage());
        }
    }

    /**
     * Always empty here, while the SDK asks the printer for the files stored on it.
     */
    public String[] retrieveFileNames() {
        return new String[0];
    }
}
