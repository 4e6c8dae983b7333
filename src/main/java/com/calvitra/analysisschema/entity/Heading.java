package com.calvitra.analysisschema.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A heading of an analysed document, as stored in the document analysis. */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Heading {
    private String heading;
    private String text;
    private int level;
    private int paragraph;
    private int symbolId;
    /** Paragraphs in the section it opens. */
    private int size;
    private int wordCount;
}
