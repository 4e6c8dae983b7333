/*
 * The OCDS (Open Contracting Data Standard) publishers opportunities are synchronised from; the
 * constant names are the values of opportunity.datasource.ocds.enabled_sources and of the stored
 * source of a record.
 */
package com.calvitra.common.enums;

public enum OcdsDataSource {
    /** The UK government's Find a Tender service. */
    FIND_A_TENDER
}
