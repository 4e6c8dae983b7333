package com.calvitra.analysis.dictionary;

import com.calvitra.dictionary.dto.DictionaryTerm;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * One dictionary to search a text with: its id and terms, the readability whitelist (words never
 * reported) and whether terms are searched at all.
 */
@Getter
@Builder
public class DictionaryAnalysisConfig {
    private final Integer dictionaryId;
    @Builder.Default
    private final List<DictionaryTerm> terms = List.of();
    @Builder.Default
    private final List<String> whitelist = List.of();
    @Builder.Default
    private final boolean termSearch = true;
}
