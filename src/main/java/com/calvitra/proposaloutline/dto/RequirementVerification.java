/*
 * How well a requirement's quote was found in its source document: verbatim, approximately, not at
 * all, or typed in by a user (nothing to verify).
 */
package com.calvitra.proposaloutline.dto;

public enum RequirementVerification {
    VERIFIED,
    FUZZY_MATCH,
    UNVERIFIED,
    USER_PROVIDED
}
