package com.calvitra.proposaloutline.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

/**
 * The section refs to set on a single requirement.
 */
public record RequirementLinksDto(
	@NotNull @Positive Integer requirementId,
	@NotNull @Valid SectionRefsDto sections
) {}
