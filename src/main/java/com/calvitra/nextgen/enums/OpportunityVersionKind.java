/*
 * Five plain constants with no fields or methods.
 */
package com.calvitra.nextgen.enums;

public enum OpportunityVersionKind {
    BACKFILL,
    TRACKED,
    NEW_VERSION,
    FIELD_CHANGE,
    HANDOVER
}
