/*
 * One scored alternative document type the classifier considered.
 */
package com.calvitra.proposaloutline.dto;

import com.calvitra.proposaloutline.frame.OutlineDocumentType;

public record ClassificationCandidate(OutlineDocumentType type, double score) {
}
