package com.calvitra.analysisschema.entity;

import java.util.List;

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
    /** The headings nested under this one. */
    private List<Heading> heading;
    /** The heading's style title. */
    private String title;
    private String text;
    private int level;
    private int paragraph;
    private int symbolId;
    /** Paragraphs in the section it opens. */
    private int size;
    private int wordCount;
}
