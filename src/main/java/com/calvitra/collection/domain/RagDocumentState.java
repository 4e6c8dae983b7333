/*
 * Derives its two failure checks from the status and the conversion flag.
 */
package com.calvitra.collection.domain;

/**
 * The ingestion status of a RAG document together with whether it failed
 * during document conversion.
 */
public record RagDocumentState(RagDocumentStatusEnum status, boolean conversionFailed) {

    /** Whether the upload is in the failed state, regardless of cause. */
    public boolean isFailed() {
        return status == RagDocumentStatusEnum.FAILED;
    }

    /** Whether the upload failed during document conversion. */
    public boolean isConversionFailure() {
        // The flag alone is not enough: if the status is not FAILED, this returns false even when
        // conversionFailed is true.
        return isFailed() && conversionFailed;
    }
}
