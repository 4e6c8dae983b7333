/*
 * The readability issues a paragraph can have. Each has one bit of the paragraph's issue mask
 * (paragraphs.issue_mask): all eight bits set is 255, the "every issue" mask of the paragraph
 * listing.
 */
package com.calvitra.enums;

import lombok.Getter;

@Getter
public enum IssueType {
    LONG_SENTENCE_ISSUE(1),
    VERY_LONG_SENTENCE_ISSUE(1 << 1),
    PASSIVE_ISSUE(1 << 2),
    HIDDEN_VERB_ISSUE(1 << 3),
    LONG_WORD_ISSUE(1 << 4),
    LONG_WORD_LIX_ISSUE(1 << 5),
    BAD_READABILITY_SCORE_ISSUE(1 << 6),
    ADEQUATE_WORD_COUNT(1 << 7);

    private final int bit;

    IssueType(int bit) {
        this.bit = bit;
    }
}
