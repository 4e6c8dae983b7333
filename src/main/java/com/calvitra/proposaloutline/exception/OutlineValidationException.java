/*
 * Unchecked exception for a generated outline that failed validation. When the failure comes from
 * the documents themselves (nothing usable in them) it carries the non-actionable reason, which the
 * failure classifier reports as NO_CLASSIFIABLE_CONTENT.
 */
package com.calvitra.proposaloutline.exception;

import java.util.Optional;

public class OutlineValidationException extends RuntimeException {

    private final NonActionableReason nonActionableReason;

    public OutlineValidationException(String message) {
        this(message, null);
    }

    public OutlineValidationException(String message, NonActionableReason reason) {
        super(message);
        this.nonActionableReason = reason;
    }

    public Optional<NonActionableReason> getNonActionableReason() {
        return Optional.ofNullable(nonActionableReason);
    }
}
