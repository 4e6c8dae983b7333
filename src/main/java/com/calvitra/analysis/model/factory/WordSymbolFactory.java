/*
 * Creates WordSymbol objects with increasing ids from 1 for the given value; repeated values are
 * not checked here, which WordSymbolProvider handles.
 */
package com.calvitra.analysis.model.factory;

import com.calvitra.common.WordSymbol;

/**
 * Factory to create {@link WordSymbol} objects.
 */
public class WordSymbolFactory {

    private int id = 1;

    /**
     * Create and return a new {@link WordSymbol}.
     */
    public WordSymbol newInstance(String value) {
        final var wordSymbol = new WordSymbol(id, value);
        id++;
        return wordSymbol;
    }

    /**
     * Return the id the next {@link WordSymbol} will be given (one more than the number created).
     */
    public int getParagraphCount() {
        // Returns the next symbol id, one more than the number of symbols created, not a paragraph
        // count.
        return id;
    }
}
