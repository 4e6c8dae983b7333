package com.calvitra.terms;

/** How a paragraph or row changed between two compared documents. */
public enum RowStatus {
    UNCHANGED,
    ADDED,
    DELETED,
    MODIFIED
}
