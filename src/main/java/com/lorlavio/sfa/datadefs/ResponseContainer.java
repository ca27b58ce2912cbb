/*
 * Holds two response items, one under response and one under error; either may be null.
 */
package com.lorlavio.sfa.datadefs;

public class ResponseContainer {
    public ResponseItem response;
    public ResponseItem error;
}
