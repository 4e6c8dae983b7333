/*
 * Reasons a document save is refused as a conflict, each with the message shown to the user.
 */
package com.calvitra.nextgen.enums;

public enum DocumentConflictErrorCode {
    DOCUMENT_CONVERTED_TO_VT_EDITOR("This document has been converted to the in-app editor by another user."),
    DOCUMENT_VERSION_STALE("A newer version of this document has been saved by another user.");

    private final String userMessage;

    DocumentConflictErrorCode(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getCode() {
        return name();
    }

    public String getUserMessage() {
        return userMessage;
    }
}
