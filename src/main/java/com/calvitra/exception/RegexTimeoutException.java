/*
 * Raised by a matcher from RegexUtils.createMatcherWithTimeout when a search runs past its time limit.
 */
package com.calvitra.exception;

public class RegexTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RegexTimeoutException(String message) {
        super(message);
    }
}
