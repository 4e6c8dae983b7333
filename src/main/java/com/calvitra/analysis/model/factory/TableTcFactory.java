/*
 * Hands out TableTc objects with sequential ids, each factory instance keeping its own counter.
 */
package com.calvitra.analysis.model.factory;

import com.calvitra.common.TableTc;

/**
 * Factory to create {@link TableTc}s
 */
public class TableTcFactory {

    /**
     * Starts at 0, so the first table gets id 0.
     */
    private int id;

    /**
     * Create and return a new {@link TableTc}
     *
     * @return new {@link TableTc}
     */
    public TableTc newInstance() {
        final var TableTc = new TableTc();
        TableTc.setId(id);
        id++;
        return TableTc;
    }
}
