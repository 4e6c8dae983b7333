/*
 * Static helpers that build ShredItemKey row keys, either from paragraph info for new work items
 * or from term-instance rows. Every path goes through keyOf, so a row inside a table cell is keyed
 * only by its cell id and any other row only by its paragraph id. The sentence part is dropped
 * when rows are grouped by paragraph.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.nextgen.domain.shredding.ShredItemKey;
import com.calvitra.nextgen.dto.ShreddingTermInstancesResponse;
import com.calvitra.terms.ParagraphInfo;

/** Builds the row keys of Shredding work items. */
public final class ShredRowKeys {

    private ShredRowKeys() {
    }

    /** A fresh work item's key, with its sentence index dropped under paragraph grouping. */
    public static ShredItemKey of(ParagraphInfo info, boolean isByParagraph) {
        // When isByParagraph is true the sentence start becomes null, so every sentence of a
        // paragraph shares one key.
        return keyOf(info.getParagraphId(), info.getCellId(), isByParagraph ? null : info.getSentenceStart());
    }

    /** A row's paragraph-level key, with its sentence index dropped. */
    public static ShredItemKey paragraphLevel(ShreddingTermInstancesResponse row) {
        return keyOf(row.getParagraphId(), row.getCellId(), null);
    }

    /** A row's sentence-level key. */
    public static ShredItemKey sentenceLevel(ShreddingTermInstancesResponse row) {
        return keyOf(row.getParagraphId(), row.getCellId(), row.getSentenceIndex());
    }

    // Rows inside a table cell are keyed by the cell; other rows by the paragraph.
    private static ShredItemKey keyOf(int paragraphId, Integer cellId, Integer sentenceStart) {
        // With paragraphId 7 and cellId 3 the key is (null, 3, s). With cellId null it is (7,
        // null, s). The paragraph id is never kept alongside a cell id.
        return ShredItemKey.of(cellId == null ? paragraphId : null, cellId, sentenceStart);
    }
}
