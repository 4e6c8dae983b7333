/*
 * Signals an exceeded rate limit through a VisiException with a fixed message and no further data.
 */
package com.calvitra.visi.everywhere.exception;

import com.calvitra.visi.exception.VisiException;

public class VisiEverywhereRateLimitException extends VisiException {

	public VisiEverywhereRateLimitException() {
		super("Visi Everywhere rate limit exceeded");
	}

}
