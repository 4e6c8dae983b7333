package com.calvitra.proposaloutline.dto;

import jakarta.validation.constraints.NotBlank;

/**
 * Edited text and category of an outline requirement.
 */
public record UpdateOutlineRequirementRequestDto(
	@NotBlank String restatedText,
	String category
) {}
