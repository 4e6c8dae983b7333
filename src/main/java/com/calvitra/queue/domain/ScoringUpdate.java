/*
 * Outcome of scoring a document version: whether scoring data exists, and the reason when it
 * failed.
 */
package com.calvitra.queue.domain;

public record ScoringUpdate(int documentId, int versionId, boolean hasScoringData, String failureReason) {
}
