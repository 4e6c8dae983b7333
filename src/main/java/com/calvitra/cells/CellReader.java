/*
 * Reads one parent's stored cells and hands them to a consumer as whole rows. The builder collects
 * the source, the parent and an optional sheet window. forEachRow fetches every matching cell at
 * once, ordered by sheet, row, cell and id, and feeds each one through the assembler. The
 * assembler releases a row when the next cell's row key differs, and releases the last row when
 * the cells run out.
 */
package com.calvitra.cells;

import com.calvitra.analysisschema.entity.ExcelRow;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CellReader {

    private final CellRecordFetcher fetcher;
    private final CellRowAssembler assembler;

    /** Begins a read against one store's cells. */
    public ReadBuilder from(CellSource source) {
        return new ReadBuilder(source);
    }

    /**
     * Configures one cell read: whose cells, optionally bounded to a sheet
     * window. forParent(id) is mandatory, checked when the read runs.
     */
    public class ReadBuilder {

        private final CellSource source;
        /**
         * Boxed so that an unset parent can be told apart from any real id.
         */
        private Long parentId;
        private Integer fromSheetInclusive;
        private Integer toSheetInclusive;

        private ReadBuilder(CellSource source) {
            this.source = source;
        }

        public ReadBuilder forParent(long parentId) {
            this.parentId = parentId;
            return this;
        }

        public ReadBuilder betweenSheets(int fromInclusive, int toInclusive) {
            this.fromSheetInclusive = fromInclusive;
            this.toSheetInclusive = toInclusive;
            return this;
        }

        /**
         * Delivers this read to consumer a row at a time, completed rows only,
         * and returns the totals of what was delivered.
         */
        public CellReadResult forEachRow(CellRowConsumer consumer) throws IOException {
            if (parentId == null) {
                throw new IllegalStateException("forParent(id) is required: a cell read without a "
                        + "parent would match nothing and report a finished spreadsheet");
            }
            CellQuerySpec spec = new CellQuerySpec(source, parentId, fromSheetInclusive, toSheetInclusive);

            // All records are held in memory before any row is delivered.
            List<CellRecord> records = fetcher.fetchAll(spec);
            CellRowAssembler.Pending pending = assembler.newPending();
            int rowsDelivered = 0;
            for (CellRecord cellRecord : records) {
                // Closing before adding matters: the finished previous row must leave the
                // accumulator before this cell opens a new one. Otherwise add would append this
                // cell to the old row and merge two rows.
                ExcelRow closed = assembler.close(pending, cellRecord);
                if (closed != null) {
                    consumer.accept(closed);
                    rowsDelivered++;
                }
                assembler.add(pending, cellRecord, spec.source());
            }
            ExcelRow last = assembler.drainOnExhaustion(pending);
            if (last != null) {
                consumer.accept(last);
                rowsDelivered++;
            }
            // cellsRead counts fetched records, not decoded cells. For example, five records
            // spread over two rows give (5, 2).
            return new CellReadResult(records.size(), rowsDelivered);
        }
    }

}
