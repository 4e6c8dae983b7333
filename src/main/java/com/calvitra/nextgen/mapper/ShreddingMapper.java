/*
 * Copies per-paragraph and per-cell statistics from a processed document into new shredding-report
 * rows tied to a given report id. Each method builds a fresh object from its one argument and
 * shares nothing with the other, so callers can map document rows one at a time.
 */
package com.calvitra.nextgen.mapper;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentCell;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentParagraph;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportCell;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ShreddingMapper {

    /**
     * Besides the stats and counts, this copies the table id, row index, cell index and span, so
     * the report row keeps the paragraph's table location along with its index.
     */
    public static ShreddingReportParagraph toShreddingReportParagraph(NextgenDocumentParagraph paragraphRecord, int shredReportId) {
        ShreddingReportParagraph shredParagraph = new ShreddingReportParagraph();
        shredParagraph.setShreddingReportId(shredReportId);
        shredParagraph.setStats(paragraphRecord.getStats());
        shredParagraph.setTableId(paragraphRecord.getTableId());
        shredParagraph.setTableRowIndex(paragraphRecord.getTableRowIndex());
        shredParagraph.setTableCellIndex(paragraphRecord.getTableCellIndex());
        shredParagraph.setTableCellSpan(paragraphRecord.getTableCellSpan());
        shredParagraph.setIndex(paragraphRecord.getIndex());
        shredParagraph.setWordCount(paragraphRecord.getWordCount());
        shredParagraph.setSentenceCount(paragraphRecord.getSentenceCount());
        return shredParagraph;
    }

    /**
     * Position here is a sheet, row and cell index. Only the word count is carried over, since
     * this type gets no sentence count.
     */
    public static ShreddingReportCell toShreddingReportCell(NextgenDocumentCell nextgenDocumentCell, int shredReportId) {
        ShreddingReportCell shredCell = new ShreddingReportCell();
        shredCell.setShreddingReportId(shredReportId);
        shredCell.setStats(nextgenDocumentCell.getStats());
        shredCell.setSheetIndex(nextgenDocumentCell.getSheetIndex());
        shredCell.setRowIndex(nextgenDocumentCell.getRowIndex());
        shredCell.setCellIndex(nextgenDocumentCell.getCellIndex());
        shredCell.setWordCount(nextgenDocumentCell.getWordCount());
        return shredCell;
    }

}
