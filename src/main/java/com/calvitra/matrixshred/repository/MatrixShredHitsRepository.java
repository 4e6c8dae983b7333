/*
 * Reads the stored results of a built Matrix Shred for one of its documents: pages of hits, a
 * hit's location and row index, hit totals, paragraph texts and table cells. Hits are fetched in
 * two phases. narrowPage selects an ordinal-ordered page of hit rows as a derived table, and
 * withParagraphs joins that page to the term and paragraph rows to build StoredHit values. A term
 * filter is given as term positions and turned into term ids by a subquery scoped to the Matrix
 * Shred; a null or empty filter means all terms. The unfiltered paths treat a hit's ordinal as its
 * row, so they rely on ordinals within a document running 0, 1, 2 without gaps.
 */
package com.calvitra.matrixshred.repository;

import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_COUNT;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_DOCUMENT;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_HIT;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_PARAGRAPH;
import static com.calvitra.documentstore.db.Tables.MATRIX_SHRED_TERM;

import com.calvitra.matrixshred.dto.MatrixShredHitLocation;
import com.calvitra.matrixshred.engine.TableCellPosition;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Select;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class MatrixShredHitsRepository {
    // Named derived relation that paginates the hits before the paragraph join.
    private static final String PAGE = "page";

    private final DSLContext dsl;

    // The Matrix Shred's document at the given position.
    public Optional<HitsDocument> findDocument(int matrixShredId, int position) {
        // fetchOptional returns empty when no document sits at that position, and throws if more
        // than one row matches, so a position must identify at most one document per Matrix Shred.
        return dsl.select(MATRIX_SHRED_DOCUMENT.ID, MATRIX_SHRED_DOCUMENT.NEXTGEN_DOCUMENT_ID,
                        MATRIX_SHRED_DOCUMENT.NAME)
                .from(MATRIX_SHRED_DOCUMENT)
                .where(MATRIX_SHRED_DOCUMENT.MATRIX_SHRED_ID.eq(matrixShredId))
                .and(MATRIX_SHRED_DOCUMENT.POSITION.eq(position))
                .fetchOptional(record -> new HitsDocument(record.value1(), record.value2(), record.value3()));
    }

    // Number of terms in the Matrix Shred.
    public int countTerms(int matrixShredId) {
        // Issues a COUNT(*) with the condition; an unknown id gives 0.
        return dsl.fetchCount(MATRIX_SHRED_TERM, MATRIX_SHRED_TERM.MATRIX_SHRED_ID.eq(matrixShredId));
    }

    // Where one hit lives: the index of its paragraph and its start offset within it.
    public Optional<MatrixShredHitLocation> findHitLocation(int documentId, int ordinal) {
        // The hit is found by document and ordinal. Because of the inner join, a hit whose
        // paragraph row is missing is reported as empty.
        return dsl.select(MATRIX_SHRED_PARAGRAPH.PARAGRAPH_INDEX, MATRIX_SHRED_HIT.START_OFFSET)
                .from(MATRIX_SHRED_HIT)
                .join(MATRIX_SHRED_PARAGRAPH).on(MATRIX_SHRED_PARAGRAPH.ID.eq(MATRIX_SHRED_HIT.PARAGRAPH_ID))
                .where(MATRIX_SHRED_HIT.MATRIX_SHRED_DOCUMENT_ID.eq(documentId))
                .and(MATRIX_SHRED_HIT.ORDINAL.eq(ordinal))
                .fetchOptional(record -> new MatrixShredHitLocation(record.value1(), record.value2()));
    }

    /**
     * Returns at most limit hits ordered by ordinal: those after the exclusive afterOrdinal
     * cursor, with a further skip rows passed over. For example, filtered with afterOrdinal 9,
     * skip 2 and limit 5, it returns the third to seventh kept hits whose ordinal is above 9. Term
     * positions that match no term simply keep no hits.
     */
    public List<StoredHit> findHits(int matrixShredId, int documentId, List<Integer> termIndexes,
                                    Integer afterOrdinal, int skip, int limit) {
        // Unfiltered requests skip the term subquery and page by ordinal arithmetic instead of
        // OFFSET.
        if (isUnfiltered(termIndexes)) {
            return findUnfilteredHits(documentId, afterOrdinal, skip, limit);
        }
        // A null cursor starts from the first hit.
        Condition after = (afterOrdinal == null)
                ? DSL.noCondition()
                : MATRIX_SHRED_HIT.ORDINAL.gt(afterOrdinal);

        return withParagraphs(narrowPage(
                MATRIX_SHRED_HIT.MATRIX_SHRED_DOCUMENT_ID.eq(documentId)
                        .and(MATRIX_SHRED_HIT.TERM_ID.in(termIdsOf(matrixShredId, termIndexes)))
                        .and(after),
                skip, limit));
    }

    // The hit's row within the filtered hit list: its ordinal when unfiltered, otherwise the number
    // of kept hits with a lower ordinal. Empty when the hit is not in the list.
    public Optional<Integer> findRowIndex(int matrixShredId, int documentId, List<Integer> termIndexes, int ordinal) {
        // Example with a filter: the kept hits have ordinals 3, 5 and 8. Ordinal 8 gets row 2,
        // because two kept hits lie below it; ordinal 4 is not kept, so the result is empty.
        Condition ofDocument = MATRIX_SHRED_HIT.MATRIX_SHRED_DOCUMENT_ID.eq(documentId);
        if (isUnfiltered(termIndexes)) {
            // Unfiltered, the row is the ordinal itself, which matches the unfiltered paging only
            // while ordinals have no gaps.
            return hitExists(ofDocument, ordinal) ? Optional.of(ordinal) : Optional.empty();
        }
        Condition inList = ofDocument.and(MATRIX_SHRED_HIT.TERM_ID.in(termIdsOf(matrixShredId, termIndexes)));
        // The existence check comes first, so a hit outside the filter gives empty rather than a
        // count of the hits before it.
        if (!hitExists(inList, ordinal)) {
            return Optional.empty();
        }
        return Optional.of(dsl.fetchCount(MATRIX_SHRED_HIT,
                inList.and(MATRIX_SHRED_HIT.ORDINAL.lt(ordinal))));
    }

    // Sums the stored per-term counts for the document over the selected terms (all of the
    // Matrix's terms when none are named), rather than counting the hit rows.
    public int countHits(int documentId, List<Integer> termIndexes) {
        // The join to MATRIX_SHRED_TERM is what lets term positions filter the stored counts. SUM
        // over no rows is SQL NULL, hence the 0 fallback. For example, counts of 4 and 3 for two
        // selected terms give 7.
        BigDecimal total = dsl.select(DSL.sum(MATRIX_SHRED_COUNT.HIT_COUNT))
                .from(MATRIX_SHRED_COUNT)
                .join(MATRIX_SHRED_TERM).on(MATRIX_SHRED_TERM.ID.eq(MATRIX_SHRED_COUNT.TERM_ID))
                .where(MATRIX_SHRED_COUNT.MATRIX_SHRED_DOCUMENT_ID.eq(documentId))
                .and(ofTerms(termIndexes))
                .fetchOne(0, BigDecimal.class);
        return total == null ? 0 : total.intValue();
    }

    // Every cell the document stored for the given tables, not only those with hits, in
    // paragraph order.
    public List<StoredCell> findTableCells(int documentId, Collection<Integer> tableIds) {
        // An empty collection returns at once, so no IN with an empty value list is issued.
        if (tableIds.isEmpty()) {
            return List.of();
        }
        // Rows without a row or cell index are excluded, so every returned cell has a full
        // position; the span may be null.
        return dsl.select(MATRIX_SHRED_PARAGRAPH.PARAGRAPH_INDEX, MATRIX_SHRED_PARAGRAPH.TABLE_ID,
                        MATRIX_SHRED_PARAGRAPH.TABLE_ROW_INDEX, MATRIX_SHRED_PARAGRAPH.TABLE_CELL_INDEX,
                        MATRIX_SHRED_PARAGRAPH.TABLE_CELL_SPAN)
                .from(MATRIX_SHRED_PARAGRAPH)
                .where(MATRIX_SHRED_PARAGRAPH.MATRIX_SHRED_DOCUMENT_ID.eq(documentId))
                .and(MATRIX_SHRED_PARAGRAPH.TABLE_ID.in(tableIds))
                .and(MATRIX_SHRED_PARAGRAPH.TABLE_ROW_INDEX.isNotNull())
                .and(MATRIX_SHRED_PARAGRAPH.TABLE_CELL_INDEX.isNotNull())
                .orderBy(MATRIX_SHRED_PARAGRAPH.PARAGRAPH_INDEX)
                .fetch(record -> new StoredCell(
                        record.value1(),
                        new TableCellPosition(record.value2(), record.value3(), record.value4(), record.value5())));
    }

    // The document's paragraph texts for the given paragraph indexes, keyed by paragraph index.
    public Map<Integer, String> findParagraphTexts(int documentId, Collection<Integer> paragraphIndexes) {
        // An empty collection returns at once. Indexes with no stored paragraph are absent from
        // the map.
        if (paragraphIndexes.isEmpty()) {
            return Map.of();
        }
        return dsl.select(MATRIX_SHRED_PARAGRAPH.PARAGRAPH_INDEX, MATRIX_SHRED_PARAGRAPH.TEXT)
                .from(MATRIX_SHRED_PARAGRAPH)
                .where(MATRIX_SHRED_PARAGRAPH.MATRIX_SHRED_DOCUMENT_ID.eq(documentId))
                .and(MATRIX_SHRED_PARAGRAPH.PARAGRAPH_INDEX.in(paragraphIndexes))
                .fetchMap(MATRIX_SHRED_PARAGRAPH.PARAGRAPH_INDEX, MATRIX_SHRED_PARAGRAPH.TEXT);
    }

    // Without a term filter the page is addressed by ordinal directly: it starts right after the
    // cursor (clamped at 0), moved on by skip. A start beyond the int range yields no hits.
    private List<StoredHit> findUnfilteredHits(int documentId, Integer afterOrdinal, int skip, int limit) {
        // The arithmetic is done in long, so afterOrdinal + 1 cannot overflow. For example,
        // afterOrdinal 9 and skip 5 give 15; a null cursor and skip 0 give 0; a negative cursor
        // such as -5 is clamped to 0. A start above Integer.MAX_VALUE returns empty before the int
        // cast.
        long start = Math.max(afterOrdinal == null ? 0 : afterOrdinal + 1L, 0L) + (long) skip;
        if (start > Integer.MAX_VALUE) {
            return List.of();
        }
        // skip is already included in start, so the page query uses offset 0.
        return withParagraphs(narrowPage(
                MATRIX_SHRED_HIT.MATRIX_SHRED_DOCUMENT_ID.eq(documentId)
                        .and(MATRIX_SHRED_HIT.ORDINAL.ge((int) start)),
                0, limit));
    }

    // Narrows first: the ordered page of hit rows (the LIMIT applies to hits, not to joined
    // rows) together with the keys the second phase joins on.
    private org.jooq.Table<?> narrowPage(Condition where, int skip, int limit) {
        // Ordering by ordinal before OFFSET and LIMIT makes the paging consistent between calls.
        // The derived table is named PAGE so the outer query can reference its columns.
        return dsl.select(MATRIX_SHRED_HIT.ORDINAL, MATRIX_SHRED_HIT.TERM_ID, MATRIX_SHRED_HIT.PARAGRAPH_ID,
                        MATRIX_SHRED_HIT.START_OFFSET, MATRIX_SHRED_HIT.END_OFFSET)
                .from(MATRIX_SHRED_HIT)
                .where(where)
                .orderBy(MATRIX_SHRED_HIT.ORDINAL)
                .offset(skip)
                .limit(limit)
                .asTable(PAGE);
    }

    private List<StoredHit> withParagraphs(org.jooq.Table<?> page) {
        // page.field resolves the derived table's columns from the original hit columns.
        Field<Integer> ordinal = page.field(MATRIX_SHRED_HIT.ORDINAL);
        // These are inner joins, so a paged hit whose term or paragraph row is missing is dropped,
        // and the page can then hold fewer than limit rows. The outer query sorts by ordinal again
        // because SQL does not carry a derived table's order through a join. A StoredHit's
        // termIndex is the term's POSITION, not its id.
        return dsl.select(ordinal, MATRIX_SHRED_TERM.POSITION, MATRIX_SHRED_PARAGRAPH.LOCATION,
                        MATRIX_SHRED_PARAGRAPH.SECTION_REF, MATRIX_SHRED_PARAGRAPH.PAGE_NO,
                        MATRIX_SHRED_PARAGRAPH.TEXT, page.field(MATRIX_SHRED_HIT.START_OFFSET),
                        page.field(MATRIX_SHRED_HIT.END_OFFSET), MATRIX_SHRED_PARAGRAPH.PARAGRAPH_INDEX,
                        MATRIX_SHRED_PARAGRAPH.TABLE_ID, MATRIX_SHRED_PARAGRAPH.TABLE_ROW_INDEX,
                        MATRIX_SHRED_PARAGRAPH.TABLE_CELL_INDEX, MATRIX_SHRED_PARAGRAPH.TABLE_CELL_SPAN)
                .from(page)
                .join(MATRIX_SHRED_TERM).on(MATRIX_SHRED_TERM.ID.eq(page.field(MATRIX_SHRED_HIT.TERM_ID)))
                .join(MATRIX_SHRED_PARAGRAPH).on(MATRIX_SHRED_PARAGRAPH.ID.eq(page.field(MATRIX_SHRED_HIT.PARAGRAPH_ID)))
                .orderBy(ordinal)
                .fetch(record -> new StoredHit(
                        record.value1(), record.value2(), record.value3(), record.value4(),
                        record.value5(), record.value6(), record.value7(), record.value8(),
                        storedCellOf(record.value9(), record.value10(), record.value11(),
                                record.value12(), record.value13())));
    }

    // The paragraph's table placement, present only when table, row and cell are all stored;
    // the span may be null.
    private static StoredCell storedCellOf(int paragraphIndex, Integer tableId, Integer tableRowIndex,
                                           Integer tableCellIndex, Integer tableCellSpan) {
        if (tableId == null || tableRowIndex == null || tableCellIndex == null) {
            return null;
        }
        return new StoredCell(paragraphIndex,
                new TableCellPosition(tableId, tableRowIndex, tableCellIndex, tableCellSpan));
    }

    private boolean hitExists(Condition inList, int ordinal) {
        // Applies the given scope condition plus an exact ordinal match.
        return dsl.fetchExists(MATRIX_SHRED_HIT, inList.and(MATRIX_SHRED_HIT.ORDINAL.eq(ordinal)));
    }

    private static Select<Record1<Integer>> termIdsOf(int matrixShredId, List<Integer> termIndexes) {
        // Built with the static DSL because it is only embedded as an IN subquery. Scoping it to
        // this Matrix Shred keeps positions belonging to another Matrix's terms from matching.
        return DSL.select(MATRIX_SHRED_TERM.ID)
                .from(MATRIX_SHRED_TERM)
                .where(MATRIX_SHRED_TERM.MATRIX_SHRED_ID.eq(matrixShredId))
                .and(MATRIX_SHRED_TERM.POSITION.in(termIndexes));
    }

    // A missing or empty term-index list means all of the Matrix's hits, not an empty IN().
    private static boolean isUnfiltered(List<Integer> termIndexes) {
        return termIndexes == null || termIndexes.isEmpty();
    }

    private static Condition ofTerms(List<Integer> termIndexes) {
        // Used by countHits, whose join already exposes MATRIX_SHRED_TERM.POSITION, so no id
        // subquery is needed there.
        return isUnfiltered(termIndexes) ? DSL.noCondition() : MATRIX_SHRED_TERM.POSITION.in(termIndexes);
    }

    /**
     * tableCell is null for a hit whose paragraph lies outside a table.
     */
    public record StoredHit(int ordinal, int termIndex, String location, String sectionRef, Integer pageNo,
                            String paragraphText, int startOffset, int endOffset, StoredCell tableCell) {

        /**
         * Builds a hit with no table placement.
         */
        public StoredHit(int ordinal, int termIndex, String location, String sectionRef, Integer pageNo,
                         String paragraphText, int startOffset, int endOffset) {
            this(ordinal, termIndex, location, sectionRef, pageNo, paragraphText, startOffset, endOffset, null);
        }
    }

    // A Matrix Shred document: its id, its source NEXTGEN_DOCUMENT_ID and its name.
    public record HitsDocument(int id, Integer nextgenDocumentId, String name) {
    }

    // A stored paragraph's placement inside a parsed table.
    public record StoredCell(int paragraphIndex, TableCellPosition position) {
    }

}
