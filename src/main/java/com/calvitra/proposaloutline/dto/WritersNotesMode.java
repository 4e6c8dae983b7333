/*
 * Chooses content notes, comments or both; BOTH passes both checks.
 */
package com.calvitra.proposaloutline.dto;

/**
 * Which writer-notes channel is read when writers notes are in use.
 */
public enum WritersNotesMode {
	CONTENT,
	COMMENTS,
	BOTH;

	/** True when this mode includes content notes. */
	public boolean includesContent() {
		// Defined by exclusion, so every mode except COMMENTS, BOTH included, reads content.
		return this != COMMENTS;
	}

	/** True when this mode includes comments. */
	public boolean includesComments() {
		return this != CONTENT;
	}
}
