package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One paragraph's results in the stateless {@code /analysis} response: its sentences plus the passive
 * voices, hidden verbs and noun chunks found in it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AnalysisParagraphPayload(
        int index,
        String text,
        String skipped,
        List<AnalysisSentencePayload> sentences,
        List<AnalysisPassivePayload> passives,
        List<AnalysisHiddenVerbPayload> hiddenVerbs,
        List<AnalysisNounChunkPayload> nounChunks) {}
