/*
 * Where an opportunity (and the records built from it) came from. Stored by name.
 */
package com.calvitra.nextgen.enums;

public enum EntitySource {
    SAM_GOV,
    EBUY,
    FIND_A_TENDER,
    MANUAL
}
