/*
 * Reasons scoring data cannot be served, each with the message shown to the user.
 */
package com.calvitra.nextgen.exception;

public enum ScoringErrorCode {
    SCORING_NOT_AVAILABLE("Scores are not available for this document yet. Try again shortly.");

    private final String userMessage;

    ScoringErrorCode(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getCode() {
        return name();
    }

    public String getUserMessage() {
        return userMessage;
    }
}
