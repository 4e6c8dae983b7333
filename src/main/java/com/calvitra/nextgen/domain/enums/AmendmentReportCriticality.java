/*
 * The marks a reviewer can put on a compared or shredded paragraph, with UNMARKED for rows nobody
 * has marked yet. Declared from the least to the most severe, so a larger ordinal is a higher
 * severity (the Visi shred tools sort on it). Stored by constant name.
 */
package com.calvitra.nextgen.domain.enums;

public enum AmendmentReportCriticality {
    UNMARKED,
    IGNORE,
    LOW,
    MEDIUM,
    HIGH
}
