package com.calvitra.analysis.dictionary;

import com.calvitra.dictionary.dto.DictionaryTerm;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** One hit of a dictionary term in a text: the term and the span [start, end) it matched. */
@Getter
@AllArgsConstructor
public class DictionaryTermMatch {
    private final DictionaryTerm term;
    private final int start;
    private final int end;
    private final String text;
}
