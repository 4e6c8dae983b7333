package com.calvitra.analysis.nlp.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** A noun phrase of a paragraph with the nouns it is made of. */
@Getter
@Builder
public class NounChunkAnnotation {
    private final String text;
    private final int start;
    private final int end;
    @Builder.Default
    private final List<String> constituentNouns = List.of();
}
