package com.calvitra.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A heading found while analysing a document: its title, level, paragraph index, numbering symbol,
 * and the size of its section (paragraphs, words and sentence figures up to the next heading).
 * Serialised into the document analysis under "headings".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Heading {

    /** The heading's style title (stored as "title"; "heading" holds nested headings). */
    @JsonProperty("title")
    private String heading;
    private String text;
    private int level;
    private int paragraph;
    private int symbolId;
    /** Number of paragraphs in the section, set once all paragraphs are known. */
    private int size;
    private int wordCount;
    private int sentenceCount;
    private int syllableCount;
    private int passiveSentenceCount;
    private int lixLongWordCount;
}
