/*
 * Creates WordTable objects with ids from 0, passing the caller's paragraph count through to each
 * table.
 */
package com.calvitra.analysis.model.factory;

import com.calvitra.common.WordTable;

/**
 * Factory to create {@link WordTable} objects.
 */
public class WordTableFactory {

    private int id;

    /**
     * Create and return a new {@link WordTable}.
     *
     * @return new {@link WordTable}.
     */
    public WordTable newInstance(final int paraCount) {
        // paraCount is passed on unchanged, so the caller decides which paragraph count the table
        // records.
        final var wordTable = new WordTable(paraCount, id);
        id++;
        return wordTable;
    }
}
