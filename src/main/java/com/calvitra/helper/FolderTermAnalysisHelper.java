package com.calvitra.helper;

import com.calvitra.analysis.dictionary.DictionaryAnalysisConfig;
import com.calvitra.analysis.dictionary.DictionaryAnalysisService;
import com.calvitra.analysis.dictionary.DictionaryTermMatch;
import com.calvitra.common.FolderTermAggregatorIfc;
import com.calvitra.dictionary.dto.DictionaryTerm;

import java.util.List;

/**
 * Finds the terms of a folder's dictionary in paragraph text and reports each hit to an
 * aggregator, for re-analysis after the dictionary changed. Words of the whitelist are never hits.
 */
public class FolderTermAnalysisHelper {

    private final DictionaryAnalysisService dictionaryAnalysisService = new DictionaryAnalysisService();
    private final DictionaryAnalysisConfig config;

    public FolderTermAnalysisHelper(List<DictionaryTerm> terms, List<?> whitelist) {
        this.config = DictionaryAnalysisConfig.builder()
                .terms(terms == null ? List.of() : terms)
                .whitelist(whitelist == null ? List.of() : whitelist.stream().map(String::valueOf).toList())
                .build();
    }

    public void checkParagraphForTerms(String text, FolderTermAggregatorIfc aggregator) {
        for (DictionaryTermMatch match : dictionaryAnalysisService.analyseText(text, config).getMatches()) {
            aggregator.addFolderDictionaryTerm(match.getTerm(), match.getStart(), match.getEnd());
        }
    }
}
