/*
 * Unchecked exception for an extraction whose expected answer needs more output tokens than the
 * configured model allows. It carries the estimate and, when the provider reported one, the
 * model's maximum, which the user-facing message quotes.
 */
package com.calvitra.technicalalignment.exception;

import java.util.OptionalInt;

import lombok.Getter;

public class OutputTokenLimitTooLowException extends RuntimeException {

    @Getter
    private final int requiredTokens;

    private final Integer allowedTokens;

    public OutputTokenLimitTooLowException(int requiredTokens, Integer allowedTokens) {
        super("The model's output token limit (" + (allowedTokens == null ? "unknown" : allowedTokens)
                + ") is below the " + requiredTokens + " tokens the extraction needs");
        this.requiredTokens = requiredTokens;
        this.allowedTokens = allowedTokens;
    }

    /** The model's output token maximum, when known. */
    public OptionalInt getAllowedTokens() {
        return allowedTokens == null ? OptionalInt.empty() : OptionalInt.of(allowedTokens);
    }
}
