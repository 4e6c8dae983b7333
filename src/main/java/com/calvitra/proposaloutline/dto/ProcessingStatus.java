/*
 * Lists the statuses an outline operation moves through, including per-stage running and
 * review-wait states, groups the ones counted as active, and converts to and from the stored name.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

/**
 * Processing status for proposal outline operations.
 */
public enum ProcessingStatus {
	PENDING,
	IN_PROGRESS,
	COMPLETED,
	FAILED,
	/** Blocked on a user clarification. */
	AWAITING_CLARIFICATION,
	/** Document type classification running. */
	CLASSIFYING,
	/** Awaiting review of the document types before extraction. */
	AWAITING_TYPE_REVIEW,
	/** Requirement extraction running. */
	EXTRACTING,
	/** Awaiting review of the requirements before generation. */
	AWAITING_REQ_REVIEW,
	/** Outline generation running. */
	GENERATING;

	/** Statuses that represent an active job. */
	public static final List<ProcessingStatus> IN_FLIGHT =
		List.of(PENDING, IN_PROGRESS, CLASSIFYING, EXTRACTING, GENERATING);

	/** Parses a status by name, ignoring case. */
	public static ProcessingStatus fromString(String status) {
		if (status == null) {
			throw new IllegalArgumentException("Processing status cannot be null");
		}
		// Upper-cases first, so "extracting" parses to EXTRACTING; an unknown name makes valueOf
		// throw IllegalArgumentException.
		return ProcessingStatus.valueOf(status.toUpperCase());
	}

	/**
	 * The stored form is the enum name, which fromString accepts back unchanged.
	 */
	public String toDbString() {
		return name();
	}
}
