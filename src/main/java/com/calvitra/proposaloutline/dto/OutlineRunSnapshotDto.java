/*
 * Lombok data holder with a builder for one outline run: its state name, highest event sequence
 * and, once the run ends, the terminal event's id, name and payload.
 */
package com.calvitra.proposaloutline.dto;

import lombok.Builder;
import lombok.Data;

/**
 * Snapshot of an outline run: its state, the last event sequence and the
 * terminal event, if any.
 */
@Data
@Builder
public class OutlineRunSnapshotDto {

	/**
	 * Identify the flow and the run this snapshot belongs to.
	 */
	private String flowId;
	private String runId;

	/** Run state name. */
	private String state;

	/** Highest event sequence. */
	private long lastSequence;

	/** Event ID of the terminal event. */
	private String terminalEventId;

	/** Event name of the terminal event. */
	private String terminalEventName;

	/** Payload of the terminal event. */
	private String terminalWireData;
}
