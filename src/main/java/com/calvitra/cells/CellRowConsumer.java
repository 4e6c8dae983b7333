/*
 * Takes completed rows from a cell read, one call per row, and may fail with IOException.
 */
package com.calvitra.cells;

import com.calvitra.analysisschema.entity.ExcelRow;

import java.io.IOException;

/**
 * Receives one completed row at a time.
 */
@FunctionalInterface
public interface CellRowConsumer {

    void accept(ExcelRow row) throws IOException;
}
