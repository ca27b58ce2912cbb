// Stand-in for the Sewoo printer SDK class of the same name: a device, not rebuilt; the printer sends no replies, so it has nothing to handle.
package com.sewoo.request.android;

public class RequestHandler implements Runnable {

    @Override
    public void run() {
    }
}
