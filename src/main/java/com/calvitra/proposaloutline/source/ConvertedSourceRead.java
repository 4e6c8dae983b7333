/*
 * Represents one document's read outcome as either a converted source or a failure reason, never
 * both; a null failure means readable. requireReadable turns a failure into the matching
 * OutlineSourceException for callers that cannot continue without the source.
 */
package com.calvitra.proposaloutline.source;

import com.calvitra.proposaloutline.exception.OutlineSourceException;

import java.util.List;

/** The outcome of reading one selected document: its records, or the reason it contributes none. */
public record ConvertedSourceRead(
        Integer documentId,
        String name,
        ConvertedOutlineSource source,
        SourceFailureReason failure) {

    public static ConvertedSourceRead readable(ConvertedOutlineSource source) {
        return new ConvertedSourceRead(source.documentId(), source.name(), source, null);
    }

    public static ConvertedSourceRead failed(Integer documentId, String name, SourceFailureReason failure) {
        return new ConvertedSourceRead(documentId, name, null, failure);
    }

    public boolean isReadable() {
        return failure == null;
    }

    /**
     * Valid only on a failed read; calling it on a readable one throws IllegalStateException.
     */
    public FailedSource failedSource() {
        if (isReadable()) {
            throw new IllegalStateException("Document " + documentId + " was read successfully");
        }
        return new FailedSource(documentId, name, failure);
    }

    /**
     * Returns the source, or throws an unsupported or unreadable {@link OutlineSourceException} for a failed read.
     */
    public ConvertedOutlineSource requireReadable() {
        // Unsupported format is checked first because it maps to a different exception than every
        // other failure reason.
        if (failure == SourceFailureReason.UNSUPPORTED_FORMAT) {
            throw OutlineSourceException.unsupported(List.of(failedSource()));
        }
        if (!isReadable()) {
            throw OutlineSourceException.unreadable(List.of(failedSource()));
        }
        return source;
    }
}
