/*
 * Holds a single int count named localization_pages.
 */
package com.lorlavio.sfa.datadefs;

/**
 * PagesLocalizations definition
 */
public class PagesLocalizations {
	public int localization_pages;
}
