/*
 * Batch change to requirement types: additions, edits, and deletions that each name a replacement
 * type id.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

public record RequirementTypesUpdateRequest(
	List<NewType> adds,
	List<ChangedType> updates,
	List<DeletedType> deletes
) {
	/**
	 * Null lists become empty, so consumers can iterate without null checks.
	 */
	public RequirementTypesUpdateRequest {
		adds = adds == null ? List.of() : adds;
		updates = updates == null ? List.of() : updates;
		deletes = deletes == null ? List.of() : deletes;
	}

	public record NewType(String name, String colour) {}
	public record ChangedType(Integer id, String name, String colour) {}
	public record DeletedType(Integer id, Integer replacementId) {}
}
