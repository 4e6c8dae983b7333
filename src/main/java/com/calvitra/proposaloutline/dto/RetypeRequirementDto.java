package com.calvitra.proposaloutline.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

/**
 * Request to change a requirement's type to the given type id.
 */
public record RetypeRequirementDto(
	@NotNull @Positive Integer requirementId,
	@NotNull @Positive Integer typeId
) {}
