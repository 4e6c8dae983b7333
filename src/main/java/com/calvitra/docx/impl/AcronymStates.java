/*
 * Lists the acronym states, each carrying the display text that the report matches and colours by.
 */
package com.calvitra.docx.impl;

public enum AcronymStates {
    OK("✔"),
    UNDEFINED("Not defined"),
    NOT_BEFORE("Used before definition"),
    REPEATED("Repeated definition"),
    CONFLICTED("Conflicting definitions"),
    INCONSISTENT("Inconsistent form");

    private String status;

    AcronymStates(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
