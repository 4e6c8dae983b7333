/*
 * Runs the single query behind a cell read. It selects id, positions and payload from the source's
 * table under the spec's filter, and maps each jOOQ record into a CellRecord, keeping the source's
 * stream order.
 */
package com.calvitra.cells;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CellRecordFetcher {

    private final DSLContext dslContext;

    /**
     * Every stored cell of one parent, bounded by CellQuerySpec and ordered by
     * its source, fetched in one query.
     */
    public List<CellRecord> fetchAll(CellQuerySpec spec) {
        CellSource source = spec.source();
        // Ordering by sheet, row, cell and then id is what lets the assembler treat a change of
        // row key as the end of a row; without it, rows would be split.
        List<? extends org.jooq.Record> records = dslContext.select(
                        source.idField(),
                        source.sheetIndexField(),
                        source.rowIndexField(),
                        source.cellIndexField(),
                        source.statsField())
                .from(source.table())
                .where(spec.whereClause())
                .orderBy(source.orderBy())
                .fetch();
        // Presized to the result count, since each record yields exactly one CellRecord.
        List<CellRecord> result = new ArrayList<>(records.size());
        for (org.jooq.Record row : records) {
            result.add(new CellRecord(
                    row.get(source.idField()),
                    row.get(source.sheetIndexField()),
                    row.get(source.rowIndexField()),
                    row.get(source.cellIndexField()),
                    row.get(source.statsField())));
        }
        return result;
    }
}
