/*
 * Requirement type list plus a locked flag and an updatedBy value.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

public record RequirementTypesResponse(List<RequirementTypeDto> types, boolean locked, String updatedBy) {}
