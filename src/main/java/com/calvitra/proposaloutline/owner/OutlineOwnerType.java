/*
 * The kinds of record a proposal outline can belong to. The constant name is what the
 * proposal_outline.owner_type column stores and what the owner-type URL segment names.
 */
package com.calvitra.proposaloutline.owner;

import java.util.Locale;

public enum OutlineOwnerType {

    /** An outline of a proposal. */
    PROPOSAL,

    /** An outline of a miscellaneous analysis. */
    MISC_ANALYSIS;

    /**
     * The owner type a client string names, ignoring case and surrounding blanks; "misc-analysis"
     * is read as MISC_ANALYSIS.
     *
     * @throws IllegalArgumentException for a null, blank or unknown value
     */
    public static OutlineOwnerType fromString(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Owner type is required");
        }
        String normalized = value.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        for (OutlineOwnerType type : values()) {
            if (type.name().equals(normalized)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown owner type: " + value);
    }
}
