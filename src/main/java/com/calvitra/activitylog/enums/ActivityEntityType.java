/*
 * Lists the kinds of entity an activity can refer to, and turns text names into these constants.
 */
package com.calvitra.activitylog.enums;

import com.calvitra.activitylog.exception.InvalidActivityTargetException;

public enum ActivityEntityType {

    PROPOSAL,
    OPPORTUNITY,
    CONTRACT,
    MISC_ANALYSIS,
    SHRED_REPORT,
    MATRIX_SHRED,
    AMENDMENT,
    ACRONYM_REPORT,
    OUTLINE,
    OUTLINE_ITEM,
    TECHNICAL_ALIGNMENT,
    DOCUMENT,
    COLLECTION,
    DICTIONARY,
    PROMPT,
    WATCHWORD,
    LLM_CONNECTION,
    LLM_FEATURE_ASSIGNMENT,
    STYLE_GUIDE;

    public static ActivityEntityType parseEntityType(String value) {
        try {
            // Matching is exact and case-sensitive, so "PROPOSAL" parses but "proposal" raises
            // InvalidActivityTargetException. A null value makes valueOf throw
            // NullPointerException, which this catch does not handle.
            return ActivityEntityType.valueOf(value);
        } catch (IllegalArgumentException e) {
            throw new InvalidActivityTargetException("Unknown entity type: " + value);
        }
    }
}
