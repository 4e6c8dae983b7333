package com.calvitra.vtapi.exception;

import lombok.Getter;

/**
 * The text to scan is longer than the configured maximum ({@code vtapi.max-text-length}).
 */
@Getter
public class VtApiInputTooLargeException extends VtApiException {

    private final int length;
    private final int maxLength;

    public VtApiInputTooLargeException(int length, int maxLength) {
        super("vtapi input too large: " + length + " characters, maximum " + maxLength);
        this.length = length;
        this.maxLength = maxLength;
    }
}
