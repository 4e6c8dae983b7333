/*
 * Stores and queries the cells of a nextgen document with jOOQ. Cells are written in one batch,
 * read back as a lazily fetched stream in sheet, row and cell order, and deleted per document. The
 * existence check, the count and the correlated EXISTS condition for other queries all use
 * holdsACell, so they agree on which cells hold content and a document has a positive count
 * exactly when hasContentCell is true.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.tables.NextgenDocumentCell.NEXTGEN_DOCUMENT_CELL;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentCell;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@RequiredArgsConstructor
public class NextgenDocumentCellRepository {

    /**
     * Injected by the Lombok-generated constructor; every query in this class runs on this
     * context.
     */
    public final DSLContext dslContext;

    public void batchCreateCells(List<NextgenDocumentCell> cells) {
        // Each POJO becomes a record attached to this context, because batchInsert needs attached
        // records to send the rows as one JDBC batch.
        var batchRecordList = cells
                .stream()
                .map(cell -> dslContext.newRecord(NEXTGEN_DOCUMENT_CELL, cell))
                .collect(Collectors.toList());

        dslContext.batchInsert(batchRecordList).execute();
    }

    public @NotNull Stream<NextgenDocumentCell> streamCellsByDocumentId(int documentId) {
        // fetchStreamInto keeps the JDBC result set open while the stream is read, so the caller
        // must close the stream, for example with try-with-resources, to release the cursor and
        // connection.
        return dslContext.selectFrom(NEXTGEN_DOCUMENT_CELL)
                .where(NEXTGEN_DOCUMENT_CELL.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .orderBy(NEXTGEN_DOCUMENT_CELL.SHEET_INDEX, NEXTGEN_DOCUMENT_CELL.ROW_INDEX, NEXTGEN_DOCUMENT_CELL.CELL_INDEX)
                .fetchStreamInto(NextgenDocumentCell.class);
    }

    /**
     * Efficiently check if document has at least one cell with content.
     * Uses EXISTS query instead of loading all cells.
     *
     * @param documentId The document ID to check
     * @return true if at least one cell with content exists
     */
    public boolean hasContentCell(int documentId) {
        // A cell holds content when its stats carry a non-empty 'cells' array
        // Use {0} placeholder to ensure stats is treated as a column reference, not a bind parameter
        return dslContext.fetchExists(
                dslContext.selectOne()
                        .from(NEXTGEN_DOCUMENT_CELL)
                        .where(NEXTGEN_DOCUMENT_CELL.NEXTGEN_DOCUMENT_ID.eq(documentId))
                        .and(holdsACell())
        );
    }

    public void deleteCells(int documentId) {
        dslContext
                .deleteFrom(NEXTGEN_DOCUMENT_CELL)
                .where(NEXTGEN_DOCUMENT_CELL.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .execute();
    }

    public int countContentCells(int documentId) {
        // Counts only the content-holding cells of one document, using the same predicate as
        // hasContentCell and contentCellExistsFor.
        return dslContext.fetchCount(NEXTGEN_DOCUMENT_CELL, NEXTGEN_DOCUMENT_CELL.NEXTGEN_DOCUMENT_ID.eq(documentId).and(holdsACell()));
    }

    /**
     * Correlated EXISTS predicate: true when the document referenced by
     * {@code nextgenDocumentId} has at least one cell holding content.
     */
    public static Condition contentCellExistsFor(DSLContext dsl, Field<Integer> nextgenDocumentId) {
        // nextgenDocumentId is meant to be a column of the outer query, so the subquery is
        // evaluated per outer row; being static with the context passed in, it needs no instance
        // of this repository.
        return DSL.exists(
                dsl.selectOne()
                        .from(NEXTGEN_DOCUMENT_CELL)
                        .where(NEXTGEN_DOCUMENT_CELL.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId))
                        .and(holdsACell())
        );
    }

    private static Condition holdsACell() {
        // With PostgreSQL JSON operators, stats {"cells":[{...}]} yields a first element and
        // matches, while {"cells":[]}, a missing "cells" key or a null stats value all yield null
        // and do not match.
        return DSL.condition(
                "{0} -> 'cells' -> 0 is not null",
                NEXTGEN_DOCUMENT_CELL.STATS
        );
    }
}
