/*
 * The kinds of record that own documents and reports in the capture pipeline, plus the outline
 * item that assignments can point at. Stored and compared by constant name.
 */
package com.calvitra.nextgen.domain.enums;

public enum EntityTypeEnum {
    OPPORTUNITY,
    PROPOSAL,
    CONTRACT,
    MISC_ANALYSIS,
    UNLINKED,
    PROPOSAL_OUTLINE_ITEM
}
