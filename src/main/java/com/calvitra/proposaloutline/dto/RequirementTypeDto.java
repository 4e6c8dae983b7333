package com.calvitra.proposaloutline.dto;

/**
 * Requirement type view.
 */
public record RequirementTypeDto(
	int id,
	String name,
	String colour,
	String createdBy,
	String createdByName,
	String createdAt,
	int inUse,
	int inUseProposals
) {}
