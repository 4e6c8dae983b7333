/*
 * Checked exception whose message names a page id that matches no registered page.
 */
package com.calvitra.visi.everywhere.exception;

public class UnknownVisiPageException extends Exception {

	public UnknownVisiPageException(final String pageId) {
		super("No Visi Everywhere page is registered as '%s'".formatted(pageId));
	}

}
