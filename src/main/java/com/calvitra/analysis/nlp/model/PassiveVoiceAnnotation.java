package com.calvitra.analysis.nlp.model;

import lombok.Builder;
import lombok.Getter;

/** A PassiveVoice span of a paragraph. */
@Getter
@Builder
public class PassiveVoiceAnnotation {
    private final String verb;
    private final String text;
    private final int start;
    private final int end;
}
