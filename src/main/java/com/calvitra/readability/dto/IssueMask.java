package com.calvitra.readability.dto;

import com.calvitra.enums.IssueType;

/**
 * A set of readability issue types as a bit mask, one bit per IssueType (as stored in
 * paragraphs.issue_mask). Mutable: set and unset change this mask.
 */
public class IssueMask {

    private int mask;

    public IssueMask(int mask) {
        this.mask = mask;
    }

    /** From a stored mask; paragraphs without issues store none (null), the empty mask. */
    public IssueMask(Integer mask) {
        this(mask == null ? 0 : mask.intValue());
    }

    /** From the decimal text of a request parameter; a blank value is the empty mask. */
    public IssueMask(String mask) {
        this(mask == null || mask.isBlank() ? 0 : Integer.parseInt(mask.trim()));
    }

    public static IssueMask fromIssueType(IssueType issueType) {
        return new IssueMask(issueType.getBit());
    }

    public boolean has(IssueType issueType) {
        return (mask & issueType.getBit()) != 0;
    }

    public IssueMask set(IssueType issueType) {
        mask |= issueType.getBit();
        return this;
    }

    public IssueMask unset(IssueType issueType) {
        mask &= ~issueType.getBit();
        return this;
    }

    public int toInt() {
        return mask;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IssueMask other && other.mask == mask;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(mask);
    }

    @Override
    public String toString() {
        return String.valueOf(mask);
    }
}
