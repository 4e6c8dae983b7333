/*
 * Holds one entity's export cells for pipeline progress and team, plus an all-blank value for
 * entities with no computed progress.
 */
package com.calvitra.nextgen.service;

import com.calvitra.nextgen.assignee.dto.AssigneeDTO;

import java.util.List;
import java.util.Map;

/**
 * The pipeline-progress columns of the opportunity and proposal exports. Day counts are rendered as plain
 * whole-number strings for a cell; an entity with no recorded stages or no deadline leaves the corresponding
 * column blank rather than showing zero.
 */
public record PipelineProgress(String daysInCurrentStage, String daysInPipeline, String deadlineStatus,
		List<AssigneeDTO> team) {

	/**
	 * The all-blank row used when an entity has no id or no entry in the progress map.
	 */
	public static final PipelineProgress EMPTY = new PipelineProgress("", "", "", List.of());

	public static PipelineProgress of(Map<Long, PipelineProgress> progressByEntity, Long entityId) {
		// A null id returns EMPTY directly instead of being used as a map key.
		if (entityId == null) {
			return EMPTY;
		}
		return progressByEntity.getOrDefault(entityId, EMPTY);
	}
}
