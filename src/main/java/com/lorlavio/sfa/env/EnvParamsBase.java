/*
 * Default values for build-wide switches and endpoints, all static and non-final. A subclass that
 * redeclares a field only hides it, so code that reads EnvParamsBase directly still sees these
 * defaults, and the class a caller names decides the value it gets.
 */
package com.lorlavio.sfa.env;

public class EnvParamsBase {
    public static boolean IS_DEV = false;
    public static String MAIN_URL = "";
    public static String VERSION_NAME = "UNKNOWN";
    public static boolean SKIP_NIP_VALIDATION = false;

    public static boolean FORCED_VISIT_LOCATION = false;
    public static String CLIENT_STR = "unknown client";

    public static boolean ALTERNATIVE_INVOICE_CLIENT_SIGNATURE = false;

    public static boolean SUGGEST_LOCATION_SERVICE = false;
    public static boolean AUTO_LOGIN_ENABLED = false;
    public static String AUTO_USER ="";
    public static String AUTO_PASS ="";

    public static boolean PRINT_ONLY_DOC_NUMBER = false;
    public static boolean PRINT_DOC_VERSION = false;
}
