// Stand-in for the Zebra printer SDK interface of the same name: a device, not rebuilt; only what the app calls.
package com.zebra.android.discovery;

public interface DiscoveryHandler {

    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
