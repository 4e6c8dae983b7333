/*
 * The document type names stored in DOCUMENT_TYPE.NAME: research material, or proposal writing.
 */
package com.calvitra.nextgen.domain.enums;

public enum DocumentTypeEnum {
    RESEARCH,
    PROPOSAL_WRITING
}
