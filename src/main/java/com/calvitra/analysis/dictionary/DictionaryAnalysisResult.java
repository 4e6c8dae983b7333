package com.calvitra.analysis.dictionary;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The dictionary matches of one text against one dictionary, by position. */
@Getter
@AllArgsConstructor
public class DictionaryAnalysisResult {
    private final Integer dictionaryId;
    private final List<DictionaryTermMatch> matches;
}
