/*
 * Unchecked exception that only passes its message on to RuntimeException.
 */
package com.calvitra.visi.everywhere.exception;

public class VisiToolException extends RuntimeException {

	public VisiToolException(final String message) {
		super(message);
	}

}
