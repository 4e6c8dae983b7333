/*
 * The kinds of event an outline generation run streams to its listeners. The codec sends each as
 * its lower-cased name; DOCUMENT_PROGRESS, CLASSIFICATION_DETECTED and FAILED carry a JSON payload,
 * the others a plain message.
 */
package com.calvitra.proposaloutline.dto;

public enum ProposalOutlineEventType {
    STARTED,
    STREAMING_AND_CLASSIFYING,
    GENERATING_OUTLINE,
    PARSING_RESPONSE,
    SAVING_RESULTS,
    COMPLETED,
    FAILED,
    CLARIFICATION_REQUIRED,
    DOCUMENT_PROGRESS,
    CLASSIFICATION_DETECTED,
    STILL_PROCESSING,
    TYPE_REVIEW_READY,
    REQ_REVIEW_READY
}
