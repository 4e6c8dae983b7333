/*
 * Request body for regenerating an outline: the documents to build it from.
 */
package com.calvitra.proposaloutline.dto;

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
public class RegenerateProposalOutlineRequestDto {

    @NotEmpty(message = "documentIds are required")
    private List<@NotNull @Positive Integer> documentIds;
}
