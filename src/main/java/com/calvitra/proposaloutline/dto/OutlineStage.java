/*
 * Names the three running stages of an outline wizard run, each tied to exactly one processing
 * status, and converts back from a status or from a stage name.
 */
package com.calvitra.proposaloutline.dto;

import java.util.Optional;

/**
 * Stage of an outline generation wizard run.
 * <p>
 * Each stage maps to the processing status it holds while in flight.
 */
public enum OutlineStage {

	/** Document type classification. */
	CLASSIFY(ProcessingStatus.CLASSIFYING),

	/** Requirement extraction. */
	EXTRACT(ProcessingStatus.EXTRACTING),

	/** Outline generation. */
	GENERATE(ProcessingStatus.GENERATING);

	private final ProcessingStatus inFlightStatus;

	OutlineStage(ProcessingStatus inFlightStatus) {
		this.inFlightStatus = inFlightStatus;
	}

	public ProcessingStatus inFlightStatus() {
		return inFlightStatus;
	}

	/**
	 * Linear scan by identity, so null and any status with no stage, such as PENDING or
	 * AWAITING_TYPE_REVIEW, give an empty result rather than an error.
	 */
	public static Optional<OutlineStage> forInFlightStatus(ProcessingStatus status) {
		if (status == null) return Optional.empty();
		for (OutlineStage stage : values()) {
			if (stage.inFlightStatus == status) return Optional.of(stage);
		}
		return Optional.empty();
	}

	/**
	 * Trims and ignores case, so " extract " gives EXTRACT; blank or unknown names give empty.
	 */
	public static Optional<OutlineStage> fromString(String value) {
		if (value == null || value.isBlank()) return Optional.empty();
		for (OutlineStage stage : values()) {
			if (stage.name().equalsIgnoreCase(value.trim())) return Optional.of(stage);
		}
		return Optional.empty();
	}
}
