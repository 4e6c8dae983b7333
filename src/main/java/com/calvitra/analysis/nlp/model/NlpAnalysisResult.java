package com.calvitra.analysis.nlp.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** The NLP annotations of one paragraph; every list is empty rather than null. */
@Getter
@Builder
public class NlpAnalysisResult {
    @Builder.Default
    private final List<SentenceAnnotation> sentences = List.of();
    @Builder.Default
    private final List<PassiveVoiceAnnotation> passiveVoices = List.of();
    @Builder.Default
    private final List<HiddenVerbAnnotation> hiddenVerbs = List.of();
    @Builder.Default
    private final List<NounChunkAnnotation> nounChunks = List.of();
}
