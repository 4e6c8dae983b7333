package com.calvitra.proposaloutline.source;

/**
 * One converted source document that could not contribute to an outline, with why.
 */
public record FailedSource(Integer documentId, String name, SourceFailureReason reason) {
}
