/*
 * Signals an exceeded summary rate limit through a VisiException with a fixed message and no
 * further data.
 */
package com.calvitra.visi.everywhere.exception;

import com.calvitra.visi.exception.VisiException;

public class VisiEverywhereSummaryRateLimitException extends VisiException {

	public VisiEverywhereSummaryRateLimitException() {
		super("Visi Everywhere summary rate limit exceeded");
	}

}
