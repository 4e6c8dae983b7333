/*
 * Signals that a page sent screen state that cannot be used; the message names both the page id
 * and the reason given.
 */
package com.calvitra.visi.everywhere.exception;

import com.calvitra.visi.exception.VisiException;

public class VisiPageStateUnusableException extends VisiException {

	public VisiPageStateUnusableException(final String pageId, final String reason) {
		super("Page '%s' sent unusable screen state: %s".formatted(pageId, reason));
	}

}
