/*
 * Enumerates the client-facing outcomes of a best-effort completion tag.
 */
package com.calvitra.visi.writer.service;

/** Outcome of a best-effort completion tagging. */
public enum StorageOutcome {
    SAVED,
    FAILED,
    UNKNOWN,
    UNAVAILABLE,
    /** An older completion was ignored because a newer turn owns the final tag. */
    SUPERSEDED
}
