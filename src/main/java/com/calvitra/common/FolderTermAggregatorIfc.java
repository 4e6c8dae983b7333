package com.calvitra.common;

import com.calvitra.dictionary.dto.DictionaryTerm;

/** Receives the folder-dictionary term hits found in a text, one call per hit. */
public interface FolderTermAggregatorIfc {

    void addFolderDictionaryTerm(DictionaryTerm term, int start, int end);
}
