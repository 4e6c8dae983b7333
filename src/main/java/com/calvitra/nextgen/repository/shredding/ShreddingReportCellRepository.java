/*
 * Stores spreadsheet cell analyses for a shredding report and reads them back along with the
 * report-wide analysis. Each cell's analysis is serialized by statsOf into an ExcelRow holding
 * only that cell, so inserts and updates write the same JSON shape into the stats column. Single
 * inserts go through the generated DAO, which fills in the new id, while bulk inserts use a jOOQ
 * batch. Lookups filter by report id as well as record id.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_CELL;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.ExcelRow;
import com.calvitra.documentstore.db.tables.daos.ShreddingReportCellDao;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportCell;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Data access for shredding report cells.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class ShreddingReportCellRepository {

    private final DSLContext dslContext;

    private final ShreddingReportCellDao dao;

    private final ObjectMapper objectMapper;

    @Autowired
    public ShreddingReportCellRepository(DSLContext dslContext, ObjectMapper objectMapper) {
        this.dslContext = dslContext;
        this.dao = new ShreddingReportCellDao(this.dslContext.configuration());
        this.objectMapper = objectMapper;
    }

    /**
     * Persists a batch of shredding report cells in a single batch insert.
     *
     * @param cells the {@link ShreddingReportCell} records to insert.
     */
    public void batchCreateCells(List<ShreddingReportCell> cells) {
        // Each pojo is copied into a new table record and the whole list goes in one jOOQ batch;
        // the pojos are only read from, so unlike createCells their ids are not filled in here.
        var records = cells.stream()
            .map(cell -> dslContext.newRecord(SHREDDING_REPORT_CELL, cell))
            .collect(Collectors.toList());
        dslContext.batchInsert(records).execute();
    }

    /**
     * Inserts one cell analysis for a report as a new row, with its sheet, row and cell index and
     * a word count of zero.
     *
     * @param shreddingReportId the shredding report the cell belongs to.
     * @param sheet the sheet the cell sits on.
     * @param row the sheet row the cell sits on.
     * @param cell the {@link ExcelCell} whose analysis to persist.
     */
    public void insertCellAnalysis(int shreddingReportId, int sheet, int row, ExcelCell cell)
            throws JsonProcessingException {
        // Word count is fixed at zero; createCells fills the pojo's id, which this method then
        // discards.
        var cells = new ShreddingReportCell();
        cells.setShreddingReportId(shreddingReportId);
        cells.setSheetIndex(sheet);
        cells.setRowIndex(row);
        cells.setCellIndex(cell.getCell());
        cells.setStats(statsOf(sheet, row, cell));
        cells.setWordCount(0);
        createCells(cells);
    }

    /**
     * Updates an already-persisted cell analysis, looked up by the record id the cell carries.
     *
     * @return the number of rows updated.
     */
    public int updateCellAnalysis(int shreddingReportId, int sheet, int row, ExcelCell cell)
            throws JsonProcessingException {
        // A cell without a record id cannot be targeted, so this fails before any statement is
        // issued.
        if (cell.getId() == null) {
            throw new IllegalArgumentException("Shredding report " + shreddingReportId
                + " cell at sheet " + sheet + " row " + row + " column " + cell.getCell()
                + " has no record id to update");
        }
        // Only stats is rewritten. The report-id condition means an id from another report matches
        // nothing and the method returns 0; the id is narrowed with intValue for the comparison.
        return dslContext.update(SHREDDING_REPORT_CELL)
            .set(SHREDDING_REPORT_CELL.STATS, statsOf(sheet, row, cell))
            .where(SHREDDING_REPORT_CELL.ID.eq(cell.getId().intValue()))
            .and(SHREDDING_REPORT_CELL.SHREDDING_REPORT_ID.eq(shreddingReportId))
            .execute();
    }

    private JSONB statsOf(int sheet, int row, ExcelCell cell) throws JsonProcessingException {
        // Wraps the cell in an ExcelRow whose index is the sheet and sheetRowIndex the row, with a
        // one-element cell list; sheet 2, row 15 gives an ExcelRow with index 2, sheetRowIndex 15
        // and just this cell.
        var stored = new ExcelRow();
        stored.setIndex(sheet);
        stored.setSheetRowIndex(row);
        stored.setCells(Collections.singletonList(cell));
        return JSONB.jsonb(objectMapper.writeValueAsString(stored));
    }

    /**
     * Loads the given cells verbatim in the stored {@code ExcelRow}/{@code ExcelCell} shape.
     *
     * @param shreddingReportId the shredding report the cells belong to.
     * @param cellIds the cells to load, by {@link ShreddingReportCell} record id.
     * @return one entry per stored cell.
     */
    public List<StoredCell> findByReportAndIds(int shreddingReportId, Collection<Integer> cellIds) {
        // An empty id list returns at once. Ids not stored for this report are simply absent, so
        // the result can be shorter than cellIds, and a null stats column stays null rather than
        // failing.
        if (cellIds.isEmpty()) {
            return List.of();
        }
        return dslContext.select(SHREDDING_REPORT_CELL.ID, SHREDDING_REPORT_CELL.SHEET_INDEX,
                SHREDDING_REPORT_CELL.ROW_INDEX, SHREDDING_REPORT_CELL.CELL_INDEX, SHREDDING_REPORT_CELL.STATS)
            .from(SHREDDING_REPORT_CELL)
            .where(SHREDDING_REPORT_CELL.SHREDDING_REPORT_ID.eq(shreddingReportId))
            .and(SHREDDING_REPORT_CELL.ID.in(cellIds))
            .fetch(record -> new StoredCell(record.value1(), record.value2(), record.value3(), record.value4(),
                record.value5() == null ? null : record.value5().data()));
    }

    /** One stored cell with its raw stats payload, which may be null. */
    public record StoredCell(int id, int sheetIndex, int rowIndex, int cellIndex, String stats) {
    }

    /**
     * Loads the report-wide analysis payload stored on the shredding report, if any.
     */
    public Optional<String> findReportAnalysis(int shreddingReportId) {
        // Empty when no report has this id; the jsonb is handed back as its raw text.
        return dslContext.select(SHREDDING_REPORT.ANALYSIS)
            .from(SHREDDING_REPORT)
            .where(SHREDDING_REPORT.ID.eq(shreddingReportId))
            .fetchOptional(SHREDDING_REPORT.ANALYSIS)
            .map(JSONB::data);
    }

    /**
     * Persists a new shredding report cell, populating the {@link ShreddingReportCell}'s id with
     * the database-generated key.
     *
     * @param cells the {@link ShreddingReportCell} pojo to insert and populate with the generated id.
     * @return the id of the newly-created shredding report cell.
     */
    public long createCells(ShreddingReportCell cells) {
        dao.insert(cells);
        return cells.getId();
    }
}
