package com.lorlavio.sfa.datadefs;

/**
 * Bundles one targets message with an array of targets.
 */
public class TargetsPack {
    public TargetsMessage message;
    public Target[] targets;
}
