package com.calvitra.analysis.nlp.model;

import lombok.Builder;
import lombok.Getter;

/** A HiddenVerb span of a paragraph. */
@Getter
@Builder
public class HiddenVerbAnnotation {
    private final String noun;
    private final String text;
    private final int start;
    private final int end;
}
