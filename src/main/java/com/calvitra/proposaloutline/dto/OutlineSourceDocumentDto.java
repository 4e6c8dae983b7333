/*
 * One source document of a staged outline as shown to the client: its outline-document id, the
 * nextgen document and its file name, the detected type, the classifier's confidence, and whether
 * it is the primary document and its type was confirmed by the user.
 */
package com.calvitra.proposaloutline.dto;

import java.math.BigDecimal;

public record OutlineSourceDocumentDto(Integer id, Integer nextgenDocumentId, String fileName, String docTypeLabel,
                                       String docTypeKey, BigDecimal confidence, boolean isPrimary,
                                       boolean userConfirmed) {
}
