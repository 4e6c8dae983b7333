/*
 * Fixed set of title validation failures, each pairing a stable code with a user-facing message
 * that DocumentTitleValidationException adopts as its own message.
 */
package com.calvitra.nextgen.exception;

public enum DocumentTitleErrorCode {
    TITLE_EMPTY("Failed - The title must not be empty."),
    TITLE_INVALID_CHARACTERS("Failed - The title cannot contain any of the following characters: \\ / : * ? \" < > |"),
    TITLE_TOO_LONG("Failed - The title must not be longer than 255 characters.");

    private final String userMessage;

    DocumentTitleErrorCode(String userMessage) {
        this.userMessage = userMessage;
    }

    /**
     * The code is the constant's name, so renaming a constant changes the code callers see.
     */
    public String getCode() {
        return name();
    }

    public String getUserMessage() {
        return userMessage;
    }
}
