/*
 * The marks a reviewer can put on a compared or shredded paragraph, from HIGH to IGNORE, with
 * UNMARKED for rows nobody has marked yet. Stored by constant name.
 */
package com.calvitra.nextgen.domain.enums;

public enum AmendmentReportCriticality {
    HIGH,
    MEDIUM,
    LOW,
    IGNORE,
    UNMARKED
}
