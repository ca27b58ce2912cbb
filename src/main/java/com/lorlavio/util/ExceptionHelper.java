/*
 * Turns an exception into text for messages or logs: either the class name without its package or
 * the full printed stack trace.
 */
package com.lorlavio.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHelper {
    public static String className(Exception e) {
        String className = e.getClass().getName();
        String pack = ".";
        // For "java.io.IOException" the last dot is found and "IOException" is kept; a class with
        // no package has no dot and keeps its whole name.
        int i = className.lastIndexOf(pack);
        if (i != -1) {
            className = className.substring(i + pack.length(), className.length());
        }
        return className;
    }
    public static String stackTraceText(Exception e) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        return stringWriter.toString();
    }
}
