// Stand-in for the class of the same name from the nullwire trace crash reporter (not on the class path); filled by ExceptionHandler.register.
package com.nullwire.trace;

public class G {

    public static String APP_VERSION;
    public static String FILES_PATH;
    public static String ANDROID_VERSION;
    public static String PHONE_MODEL;
}
