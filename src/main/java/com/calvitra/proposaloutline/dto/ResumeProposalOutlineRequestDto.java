/*
 * Request body for resuming an outline parked for clarification: the documents to continue with (the outline's own documents when empty).
 */
package com.calvitra.proposaloutline.dto;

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
public class ResumeProposalOutlineRequestDto {

    private List<@NotNull @Positive Integer> documentIds;
}
