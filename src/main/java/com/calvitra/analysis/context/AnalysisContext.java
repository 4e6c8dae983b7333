package com.calvitra.analysis.context;

import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.properties.ThresholdSettings;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Everything one analysis run needs besides the file: who asked and where, which stages run (NLP,
 * dictionaries, persistence, statistics), the target document (legacy or nextgen), the two
 * dictionaries with their terms, the readability whitelist and the sentence thresholds.
 */
@Getter
@Builder
public class AnalysisContext {

    private final String username;
    private final Integer workspaceId;
    private final EntryPoint entryPoint;
    private final String documentExtension;
    private final boolean shouldUseNlp;
    private final boolean shouldUseDictionary;
    private final boolean shouldPersist;
    private final boolean shouldGenerateDocumentStats;
    private final boolean isNextgen;
    private final boolean isVtEditor;
    private final int nextgenDocumentId;
    private final int documentId;
    private final Integer folderId;
    private final Integer documentDictionaryId;
    private final Integer folderDictionaryId;
    private final List<DictionaryTerm> documentDictionaryTerms;
    private final List<DictionaryTerm> folderDictionaryTerms;
    @Builder.Default
    private final List<String> readabilityWhitelist = List.of();
    private final ThresholdSettings thresholdSettings;
    /** Whether dictionary terms are searched in the text (true) or only counted by whole words. */
    @Builder.Default
    private final boolean dictionaryTermSearch = true;

    public boolean getDictionaryTermSearch() {
        return dictionaryTermSearch;
    }
}
