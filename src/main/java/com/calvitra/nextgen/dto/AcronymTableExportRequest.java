/*
 * Request body naming the acronym rows to export.
 */
package com.calvitra.nextgen.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
public class AcronymTableExportRequest {

	/**
	 * Rejects a null list; an empty list still passes.
	 */
	@NotNull
	private List<AcronymRowReference> acronyms;

	public record AcronymRowReference(
			Integer index,
			String name,
			Integer paragraphIndex
	) {
	}
}
