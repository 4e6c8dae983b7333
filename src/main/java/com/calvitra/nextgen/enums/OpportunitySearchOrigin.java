/*
 * Two plain constants, SAM_GOV and PIEE, with no behaviour.
 */
package com.calvitra.nextgen.enums;

public enum OpportunitySearchOrigin {
    SAM_GOV,
    PIEE
}
