// Stand-in for the Zebra printer SDK class of the same name: a device, not rebuilt; only what the app reads.
package com.zebra.android.discovery;

public class DiscoveredPrinter {

    public final String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }
}
