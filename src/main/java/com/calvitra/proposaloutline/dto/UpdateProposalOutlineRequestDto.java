package com.calvitra.proposaloutline.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Request body for updating an existing proposal outline. The outline data
 * is required; the document sync, requirement-change and dictionary
 * envelopes are optional.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateProposalOutlineRequestDto {

	/** Required: the whole outline. */
	@NotNull(message = "Outline data is required")
	@Valid
	private FlatOutlineStructureDto outlineData;

	/** Optional: the document sync envelope. */
	@Valid
	private OutlineDocumentSyncDto documentSync;

	/** Optional: the requirement changes. */
	@Valid
	private OutlineRequirementChangesDto requirements;

	/** Optional: the proposal-dictionary choice. */
	@Valid
	private DictionaryChoiceDto dictionary;
}
