/*
 * A term of an analysis with its category, frequency and the number of hits it has in one
 * document; mapped by position from the per-document term query.
 */
package com.calvitra.technicalalignment.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TermData {
    private String term;
    private String category;
    private Integer frequencyCount;
    private Long hits;
}
