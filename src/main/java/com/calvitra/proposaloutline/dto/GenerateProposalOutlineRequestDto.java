/*
 * Request body for generating an AI outline: the owner (type and id) and the documents to build it from.
 */
package com.calvitra.proposaloutline.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenerateProposalOutlineRequestDto {

    @NotBlank(message = "ownerType is required")
    private String ownerType;

    @NotNull(message = "ownerId is required")
    @Positive
    private Integer ownerId;

    @NotEmpty(message = "documentIds are required")
    private List<@NotNull @Positive Integer> documentIds;
}
