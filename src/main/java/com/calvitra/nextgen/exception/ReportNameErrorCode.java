/*
 * Fixed set of report name failures, each pairing a stable code with the message shown to the
 * user.
 */
package com.calvitra.nextgen.exception;

public enum ReportNameErrorCode {
    NAME_EMPTY("Failed - The report name must not be empty."),
    /**
     * The backslash and the double quote are escaped in the Java literal, so the message shows the
     * nine characters exactly as \ / : * ? " < > |.
     */
    NAME_INVALID_CHARACTERS("Failed - The report name cannot contain any of the following characters: \\ / : * ? \" < > |"),
    NAME_TOO_LONG("Failed - The report name must not be longer than 255 characters."),
    NAME_ALREADY_EXISTS("Failed - A report with this name already exists."),
    NAME_ALREADY_EXISTS_PROPOSAL("Failed - A report with this name already exists for this proposal."),
    /**
     * The three duplicate-name codes differ only in scope: any report, one proposal's reports, or
     * one analysis's reports.
     */
    NAME_ALREADY_EXISTS_MISC_ANALYSIS("Failed - A report with this name already exists for this analysis.");

    private final String userMessage;

    ReportNameErrorCode(String userMessage) {
        this.userMessage = userMessage;
    }

    /**
     * The code is the constant's name, for example "NAME_TOO_LONG", so renaming a constant changes
     * what callers receive.
     */
    public String getCode() {
        return name();
    }

    public String getUserMessage() {
        return userMessage;
    }
}
