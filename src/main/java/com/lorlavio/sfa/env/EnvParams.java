/*
 * Overrides chosen settings by redeclaring static fields of EnvParamsBase. Reads through EnvParams
 * get these values, while any field not redeclared here falls through to the base default.
 */
package com.lorlavio.sfa.env;

public class EnvParams extends EnvParamsBase {
    public static boolean IS_DEV = false;
    public static String MAIN_URL = "http://app.sfa-host.example";
    public static String CRASH_URL = "http://crashlog.example/server.php";
    public static String VERSION_NAME = "MSS";
    public static String CLIENT_STR = "mss";
}
