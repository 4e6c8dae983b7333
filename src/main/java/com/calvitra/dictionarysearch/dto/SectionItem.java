package com.calvitra.dictionarysearch.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A section of a document (from a heading or section number) with the terms found in it. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SectionItem {
    private String section;
    private int paragraphIndex;
    @Builder.Default
    private List<String> terms = new ArrayList<>();
    @Builder.Default
    private List<Integer> linkedParagraphs = new ArrayList<>();
}
