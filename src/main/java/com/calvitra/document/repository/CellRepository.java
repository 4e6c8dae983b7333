/*
 * Stores the analysis of workbook cells of legacy library documents (table CELLS): one row per
 * cell, its stats being the cell wrapped in its row, in the same shape as the nextgen and
 * shredding-report cell tables.
 */
package com.calvitra.document.repository;

import static com.calvitra.documentstore.db.Tables.CELLS;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.ExcelRow;

import java.util.Collections;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Every method turns the int document id into a long for DOC_ID. Rows are matched only by
 * document, sheet and row indexes, and nothing here reads a row back.
 */
@Repository
@RequiredArgsConstructor
public class CellRepository {

    private final DSLContext dslContext;
    private final ObjectMapper objectMapper;

    /**
     * Inserts without looking for an earlier row of the same cell. To re-analyse a sheet row, call
     * removeCellsAnalysisForRow first, which clears all of that row's cells in one delete.
     */
    public void insertCellAnalysis(int documentId, int sheet, int row, ExcelCell cell) throws JsonProcessingException {
        ExcelRow stored = new ExcelRow();
        // The wrapper's index carries the sheet index, and its sheetRowIndex carries the row
        // within that sheet.
        stored.setIndex(sheet);
        stored.setSheetRowIndex(row);
        stored.setCells(Collections.singletonList(cell));
        dslContext.insertInto(CELLS)
                .set(CELLS.DOC_ID, (long) documentId)
                .set(CELLS.SHEET_INDEX, sheet)
                .set(CELLS.ROW_INDEX, row)
                .set(CELLS.CELL_INDEX, cell.getCell())
                .set(CELLS.STATS, objectMapper.writeValueAsString(stored))
                .set(CELLS.WORD_COUNT, wordCount(cell.getText()))
                .execute();
    }

    public void removeCellsAnalysisForRow(int documentId, int sheet, int row) {
        dslContext.deleteFrom(CELLS)
                .where(CELLS.DOC_ID.eq((long) documentId))
                .and(CELLS.SHEET_INDEX.eq(sheet))
                .and(CELLS.ROW_INDEX.eq(row))
                .execute();
    }

    public void deleteCells(int documentId) {
        dslContext.deleteFrom(CELLS).where(CELLS.DOC_ID.eq((long) documentId)).execute();
    }

    private static int wordCount(String text) {
        // Null or blank text counts 0, since splitting an empty string would still give one
        // element. Otherwise runs of whitespace separate words, so "  a  b\tc " trims to "a  b\tc"
        // and counts 3.
        return text == null || text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }
}
