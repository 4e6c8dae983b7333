/*
 * Request body for the answers to a gate's question round.
 */
package com.calvitra.proposaloutline.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GateAnswersRequestDto {

    @NotNull(message = "answers are required")
    private List<OutlineClarificationAnswer> answers;
}
