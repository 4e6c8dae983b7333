/*
 * Writes, deletes and reads the paragraph rows of nextgen documents; each row has a JSONB stats
 * payload, a paragraph index and an optional table position. Readers either return streams that
 * hold an open cursor until the caller closes them, or fetch one page of stats strings.
 * findParagraphIdentity sums up the current rows of a document as a short count and highest-id
 * string, without loading them.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.NEXTGEN_DOCUMENT_PARAGRAPH;
import static org.jooq.impl.DSL.count;
import static org.jooq.impl.DSL.max;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentParagraph;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@RequiredArgsConstructor
public class NextgenDocumentParagraphRepository {

    private final DSLContext dslContext;

    /**
     * Same batch approach as for cells: POJOs become attached records and are inserted as one JDBC
     * batch.
     */
    public void batchCreateParagraphs(List<NextgenDocumentParagraph> paragraphs) {
        var batchRecordList = paragraphs
                .stream()
                .map(p -> dslContext.newRecord(NEXTGEN_DOCUMENT_PARAGRAPH, p))
                .collect(Collectors.toList());

        dslContext.batchInsert(batchRecordList).execute();
    }

    public void deleteParagraphs(int nextgenDocumentId) {
        dslContext
                .deleteFrom(NEXTGEN_DOCUMENT_PARAGRAPH)
                .where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId))
                .execute();
    }

    @Deprecated(since = "7.3")
    public @NotNull Stream<NextgenDocumentParagraph> streamParagraphsByDocumentId(int documentId) {
        // Ordered by primary id, not by the paragraph INDEX; the stream must be closed by the
        // caller.
        return dslContext.selectFrom(NEXTGEN_DOCUMENT_PARAGRAPH)
                .where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .orderBy(NEXTGEN_DOCUMENT_PARAGRAPH.ID)
                .fetchStreamInto(NextgenDocumentParagraph.class);
    }

    @Deprecated(since = "7.3")
    public @NotNull Stream<NextgenDocumentParagraph> streamParagraphsByDocumentIdAndTableId(int documentId, int tableId) {
        // TABLE_ID is fixed by the filter, so the order is in practice row, then cell, then
        // paragraph INDEX within a cell.
        return dslContext.selectFrom(NEXTGEN_DOCUMENT_PARAGRAPH)
                .where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .and(NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_ID.eq(tableId))
                .orderBy(NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_ID, NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_ROW_INDEX, NEXTGEN_DOCUMENT_PARAGRAPH.TABLE_CELL_INDEX, NEXTGEN_DOCUMENT_PARAGRAPH.INDEX)
                .fetchStreamInto(NextgenDocumentParagraph.class);
    }

    public int countParagraphsByDocumentIds(Collection<Integer> documentIds) {
        // A null or empty collection returns 0 without a query, which also avoids an empty IN
        // clause.
        if (documentIds == null || documentIds.isEmpty()) {
            return 0;
        }
        // Reads the single count column by position as an int.
        return dslContext.selectCount()
                .from(NEXTGEN_DOCUMENT_PARAGRAPH)
                .where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.in(documentIds))
                .fetchOne(0, int.class);
    }

    public @NotNull List<String> findStatsByDocumentIdPaginated(int documentId, int offset, int limit) {
        // LIMIT and OFFSET work on id order, so offset 100 with limit 50 covers rows 101 to 150.
        // Rows with null stats are dropped after paging, so a page can hold fewer than limit
        // strings while more rows remain, and a short page does not prove the end of the data.
        return dslContext.select(NEXTGEN_DOCUMENT_PARAGRAPH.STATS)
                .from(NEXTGEN_DOCUMENT_PARAGRAPH)
                .where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .orderBy(NEXTGEN_DOCUMENT_PARAGRAPH.ID)
                .limit(limit)
                .offset(offset)
                .fetch()
                .stream()
                .map(r -> r.value1() != null ? r.value1().data() : null)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Deprecated(since = "7.3")
    public @NotNull Stream<String> streamParagraphsStatsByDocumentId(int documentId) {
        // Unlike the paginated reader, rows with null stats stay in the stream as null elements.
        return dslContext.select(NEXTGEN_DOCUMENT_PARAGRAPH.STATS)
                .from(NEXTGEN_DOCUMENT_PARAGRAPH)
                .where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .orderBy(NEXTGEN_DOCUMENT_PARAGRAPH.ID)
                .fetchStream()
                .map(dbRecord -> dbRecord.value1() == null ? null : dbRecord.value1().data()); // could be a large list so streamed
    }

    /**
     * Pairs a paragraph's INDEX with the raw JSON text of its stats, or with null when stats is
     * null.
     */
    public record IndexedParagraphStats(int index, String stats) {}

    @Deprecated(since = "7.3")
    public @NotNull Stream<IndexedParagraphStats> streamParagraphIndexedStatsByDocumentId(int documentId) {
        // Ordered by paragraph INDEX rather than by id, unlike the other stats readers.
        return dslContext.select(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX, NEXTGEN_DOCUMENT_PARAGRAPH.STATS)
                .from(NEXTGEN_DOCUMENT_PARAGRAPH)
                .where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .orderBy(NEXTGEN_DOCUMENT_PARAGRAPH.INDEX)
                .fetchStream()
                .map(dbRecord -> new IndexedParagraphStats(
                        dbRecord.value1(),
                        dbRecord.value2() == null ? null : dbRecord.value2().data()
                ));
    }

    /**
     * Aggregate identity for a document's current paragraph set, returned as
     * {@code <count>:<maxId>}; a missing max id is written as 0.
     */
    public String findParagraphIdentity(Integer nextgenDocumentId) {
        // An aggregate without GROUP BY returns one row even for no matches, with count 0 and a
        // null max. Paragraph ids 10, 11 and 15 give "3:15", and a document with no paragraphs
        // gives "0:0".
        var row = dslContext.select(count(), max(NEXTGEN_DOCUMENT_PARAGRAPH.ID))
                .from(NEXTGEN_DOCUMENT_PARAGRAPH)
                .where(NEXTGEN_DOCUMENT_PARAGRAPH.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId))
                .fetchOne();
        // Guards against a missing row or null values so the result is always two integers joined
        // by a colon.
        int c = (row == null || row.value1() == null) ? 0 : row.value1();
        Integer maxId = row == null ? null : row.value2();
        return c + ":" + (maxId == null ? 0 : maxId);
    }
}
