/*
 * The coarse procurement-document archetypes the outline classifier chooses from. UNKNOWN stands
 * for "none of these"; the classifier prompts name these constants, so a new constant must also be
 * added there.
 */
package com.calvitra.proposaloutline.frame;

import java.util.Locale;

public enum OutlineDocumentType {

    US_FEDERAL_RFP("US Federal RFP"),
    COMMERCIAL_RFP("Commercial RFP"),
    EU_UK_TENDER("EU/UK Tender"),
    GRANT_APPLICATION("Grant Application"),
    HEALTHCARE("Healthcare Procurement"),
    BROAD_AGENCY_ANNOUNCEMENT("Broad Agency Announcement"),
    UNKNOWN("Unknown document type");

    private final String label;

    OutlineDocumentType(String label) {
        this.label = label;
    }

    /** The human-readable name shown to users. */
    public String label() {
        return label;
    }

    /**
     * The type a model reply or stored key names, ignoring case and surrounding blanks; null,
     * blank, "NONE" and unknown values give UNKNOWN.
     */
    public static OutlineDocumentType fromString(String value) {
        if (value == null || value.isBlank()) {
            return UNKNOWN;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        for (OutlineDocumentType type : values()) {
            if (type.name().equals(normalized)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
