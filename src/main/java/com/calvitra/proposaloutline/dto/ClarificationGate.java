/*
 * The review gates a staged outline generation can park at: the document-type review after
 * classification and the requirements review after extraction. The name is what
 * proposal_outline_clarification.gate stores.
 */
package com.calvitra.proposaloutline.dto;

public enum ClarificationGate {
    TYPE_REVIEW,
    REQ_REVIEW
}
