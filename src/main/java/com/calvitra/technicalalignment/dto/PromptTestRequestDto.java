/*
 * Request for a prompt experiment on an opportunity's documents: the opportunity, the workspace, an optional custom extraction prompt, the paragraphs per batch and, for the streamed form, the SSE connection to report to.
 */
package com.calvitra.technicalalignment.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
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
public class PromptTestRequestDto {
    @NotNull(message = "opportunityId is required")
    @Positive
    private Integer opportunityId;
    private Integer workspaceId;
    private String extractionPrompt;
    private String synonymPrompt;
    @Min(1)
    @Max(1000)
    private Integer paragraphBatchSize;
    private String connectionId;
}
