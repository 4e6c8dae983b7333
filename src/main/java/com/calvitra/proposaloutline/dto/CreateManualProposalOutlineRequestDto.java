/*
 * Request body for creating a manual outline: the owner (type and id) and, optionally, the outline to start from.
 */
package com.calvitra.proposaloutline.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateManualProposalOutlineRequestDto {

    @NotBlank(message = "ownerType is required")
    private String ownerType;

    @NotNull(message = "ownerId is required")
    @Positive
    private Integer ownerId;

    /** Optional starting outline; an empty outline is created without it. */
    @Valid
    private FlatOutlineStructureDto outlineData;
}
