/*
 * Detail shapes of an opportunity, proposal or contract: US government contracting (SAM.gov and
 * eBuy), a simple manual record, or a UK OCDS tender. Stored by name.
 */
package com.calvitra.nextgen.enums;

public enum EntityTypes {
    US_GOV_CON,
    SIMPLE,
    OCDS
}
