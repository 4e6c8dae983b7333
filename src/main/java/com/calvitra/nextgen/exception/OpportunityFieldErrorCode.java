/*
 * Reasons a user-entered opportunity field is refused, each with the message shown to the user.
 */
package com.calvitra.nextgen.exception;

public enum OpportunityFieldErrorCode {
    INVALID_ESTIMATED_VALUE("The estimated value must be a number of zero or more."),
    INVALID_EXTERNAL_LINK("The external link must be a web address starting with http:// or https://."),
    MALFORMED_REQUEST("The request could not be read.");

    private final String userMessage;

    OpportunityFieldErrorCode(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getCode() {
        return name();
    }

    public String getUserMessage() {
        return userMessage;
    }
}
