package com.calvitra.common;

import com.calvitra.dictionary.dto.DictionaryTerm;

/** Receives the document-dictionary term hits found in a text, one call per hit. */
public interface DocumentTermAggregatorIfc {

    void addDocumentDictionaryTerm(DictionaryTerm term, int start, int end);
}
