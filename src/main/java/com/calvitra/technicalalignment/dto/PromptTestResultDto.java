/*
 * Result of a prompt experiment: the opportunity, the accepted terms, how long it took and what it cost, and which documents it read.
 */
package com.calvitra.technicalalignment.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PromptTestResultDto {
    private Integer opportunityId;
    private String opportunityName;
    @Builder.Default
    private List<ExtractedTermResultDto> extractedTerms = new ArrayList<>();
    private ExecutionMetrics metrics;
    private DocumentsSummary documentsSummary;

    /** Timing, term and token figures of one experiment. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ExecutionMetrics {
        private Long extractionDurationMs;
        private Long totalDurationMs;
        private Integer totalTermsExtracted;
        private Integer totalBatchesProcessed;
        private Integer promptTokens;
        private Integer completionTokens;
        private Integer totalTokens;
        private Integer llmCalls;
        private String extractionDurationFormatted;
        private String totalDurationFormatted;
    }

    /** The documents an experiment read. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DocumentsSummary {
        private Integer totalDocuments;
        private Integer totalParagraphs;
        @Builder.Default
        private List<String> documentNames = new ArrayList<>();
        @Builder.Default
        private Map<String, Integer> termsPerDocument = new HashMap<>();
    }
}
