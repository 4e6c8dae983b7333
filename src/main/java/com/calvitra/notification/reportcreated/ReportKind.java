/*
 * The kinds of report a "report created" notification can announce, each with its display name
 * and the target-ref token its detail link uses.
 */
package com.calvitra.notification.reportcreated;

import lombok.Getter;

@Getter
public enum ReportKind {
    SHRED("Shred", "shred-report"),
    ACRONYM("Acronym report", "acronym-report"),
    TECHNICAL_ALIGNMENT("Technical alignment", "technical-alignment");

    private final String displayName;
    private final String targetToken;

    ReportKind(String displayName, String targetToken) {
        this.displayName = displayName;
        this.targetToken = targetToken;
    }
}
