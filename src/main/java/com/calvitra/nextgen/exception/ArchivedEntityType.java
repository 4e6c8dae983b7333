/*
 * The kinds of record that can be archived, with the label used in messages about them.
 */
package com.calvitra.nextgen.exception;

public enum ArchivedEntityType {
    OPPORTUNITY("Opportunity"),
    PROPOSAL("Proposal"),
    CONTRACT("Contract"),
    MISC_ANALYSIS("Misc Analysis");

    private final String label;

    ArchivedEntityType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
