package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * The top-level response of the stateless {@code /analysis} endpoint: the analyzed paragraphs, the
 * {@code whiteListHits} counts, and the run's {@code status} with its {@code errorCode} and
 * {@code errorMessage}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AnalysisResultPayload(
        Long id,
        String reference,
        String status,
        List<AnalysisParagraphPayload> paragraphs,
        Map<String, Integer> whiteListHits,
        String errorCode,
        String errorMessage) {}
