/*
 * Holds the figures for one sentence within a paragraph's analysis: its span, syllables, two
 * readability scores, and flags for passive voice and hidden verbs.
 */
package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/** One sentence of an analysed paragraph, stored in the paragraph analysis. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sentence {
    @JsonProperty("start")
    private int start;
    @JsonProperty("end")
    private int end;
    /** Words in the sentence. */
    @JsonProperty("length")
    private int length;
    @JsonProperty("syllables")
    private int syllables;
    @JsonProperty("readability")
    private int readability;
    @JsonProperty("lixReadability")
    private int lixReadability;
    /**
     * Both flags are primitive booleans, so false is written to the JSON rather than left out, and
     * a missing flag reads as false.
     */
    @JsonProperty("passive")
    private boolean passive;
    @JsonProperty("hiddenVerb")
    private boolean hiddenVerb;
}
