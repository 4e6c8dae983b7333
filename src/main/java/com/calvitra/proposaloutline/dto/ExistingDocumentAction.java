/*
 * What combining an outline into one document does with documents already linked to its sections:
 * keep them, or delete them.
 */
package com.calvitra.proposaloutline.dto;

public enum ExistingDocumentAction {
    KEEP,
    DELETE
}
