// Stand-in for the Zebra printer SDK class of the same name: a device, not rebuilt; only named in a throws clause.
package com.zebra.android.printer;

public class ZebraIllegalArgumentException extends Exception {
}
