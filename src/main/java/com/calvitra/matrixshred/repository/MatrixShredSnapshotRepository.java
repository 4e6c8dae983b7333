/*
 * Writes the frozen dictionary and document list of one Matrix Shred run into four tables with
 * jOOQ, splitting each list into multi-row INSERT statements of at most BATCH_SIZE rows.
 * Categories and terms are inserted first, and each insert returns a map from snapshot position to
 * generated id. insertPlacements then uses those maps to turn the position pairs of each placement
 * into foreign keys, so it must be called after both, with their results. Documents do not depend
 * on the dictionary tables and need only the run id.
 */
package com.calvitra.matrixshred.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.matrixshred.service.DictionarySnapshot;
import com.calvitra.matrixshred.service.ResolvedDocument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.ListUtils;
import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Persists a run's dictionary snapshot and document list.
 */
@Repository
@RequiredArgsConstructor
public class MatrixShredSnapshotRepository {

    /** Rows per multi-row INSERT. */
    static final int BATCH_SIZE = 1000;

    private final DSLContext dsl;

    /**
     * @return category position → generated category id.
     */
    public Map<Integer, Integer> insertCategories(int runId, List<DictionarySnapshot.Category> categories) {
        Map<Integer, Integer> idByPosition = new HashMap<>();
        // ListUtils.partition yields consecutive sublists of up to BATCH_SIZE rows. For example,
        // 2,500 categories give statements of 1,000, 1,000 and 500 rows. An empty list gives no
        // batch, no statement and an empty map.
        for (List<DictionarySnapshot.Category> batch : ListUtils.partition(categories, BATCH_SIZE)) {
            var insert = dsl.insertInto(Tables.MATRIX_SHRED_CATEGORY,
                    Tables.MATRIX_SHRED_CATEGORY.MATRIX_SHRED_ID,
                    Tables.MATRIX_SHRED_CATEGORY.POSITION,
                    Tables.MATRIX_SHRED_CATEGORY.NAME,
                    Tables.MATRIX_SHRED_CATEGORY.COLOUR);
            for (DictionarySnapshot.Category category : batch) {
                // Each values call appends one more row to the same statement, so a whole batch
                // goes to the database in one round trip.
                insert = insert.values(runId, category.position(), category.name(), category.colour());
            }
            // The statement returns the position and generated id of each inserted row, which
            // fills the map across all batches. The snapshot builder gives each category a
            // distinct position, so no entry is overwritten.
            insert.returningResult(Tables.MATRIX_SHRED_CATEGORY.POSITION, Tables.MATRIX_SHRED_CATEGORY.ID)
                    .fetch()
                    .forEach(row -> idByPosition.put(row.value1(), row.value2()));
        }
        return idByPosition;
    }

    /**
     * @return term position → generated term id.
     */
    public Map<Integer, Integer> insertTerms(int runId, List<DictionarySnapshot.Term> terms) {
        Map<Integer, Integer> idByPosition = new HashMap<>();
        for (List<DictionarySnapshot.Term> batch : ListUtils.partition(terms, BATCH_SIZE)) {
            var insert = dsl.insertInto(Tables.MATRIX_SHRED_TERM,
                    Tables.MATRIX_SHRED_TERM.MATRIX_SHRED_ID,
                    Tables.MATRIX_SHRED_TERM.POSITION,
                    Tables.MATRIX_SHRED_TERM.TERM_UUID,
                    Tables.MATRIX_SHRED_TERM.NAME,
                    Tables.MATRIX_SHRED_TERM.TERM_TYPE,
                    Tables.MATRIX_SHRED_TERM.CASE_SENSITIVE,
                    Tables.MATRIX_SHRED_TERM.COLOUR);
            for (DictionarySnapshot.Term term : batch) {
                insert = insert.values(runId, term.position(), term.termUuid(), term.name(),
                        term.termType(), term.caseSensitive(), term.colour());
            }
            // This is the same position-to-id mapping as for categories, and insertPlacements
            // needs it to resolve the term side of each placement.
            insert.returningResult(Tables.MATRIX_SHRED_TERM.POSITION, Tables.MATRIX_SHRED_TERM.ID)
                    .fetch()
                    .forEach(row -> idByPosition.put(row.value1(), row.value2()));
        }
        return idByPosition;
    }

    public void insertPlacements(List<DictionarySnapshot.Placement> placements,
                                 Map<Integer, Integer> categoryIdByPosition,
                                 Map<Integer, Integer> termIdByPosition) {
        for (List<DictionarySnapshot.Placement> batch : ListUtils.partition(placements, BATCH_SIZE)) {
            var insert = dsl.insertInto(Tables.MATRIX_SHRED_CATEGORY_TERM,
                    Tables.MATRIX_SHRED_CATEGORY_TERM.CATEGORY_ID,
                    Tables.MATRIX_SHRED_CATEGORY_TERM.TERM_ID,
                    Tables.MATRIX_SHRED_CATEGORY_TERM.POSITION,
                    Tables.MATRIX_SHRED_CATEGORY_TERM.COLOUR);
            for (DictionarySnapshot.Placement placement : batch) {
                // Both ids are looked up by the placement's positions. Every position a placement
                // names must be a key of the maps, which holds when the maps come from inserting
                // the same snapshot's categories and terms.
                insert = insert.values(categoryIdByPosition.get(placement.categoryPosition()),
                        termIdByPosition.get(placement.termPosition()),
                        placement.position(), placement.colour());
            }
            // No ids are needed back from placements, so the batch is simply executed.
            insert.execute();
        }
    }

    public void insertDocuments(int runId, List<ResolvedDocument> documents) {
        for (List<ResolvedDocument> batch : ListUtils.partition(documents, BATCH_SIZE)) {
            var insert = dsl.insertInto(Tables.MATRIX_SHRED_DOCUMENT,
                    Tables.MATRIX_SHRED_DOCUMENT.MATRIX_SHRED_ID,
                    Tables.MATRIX_SHRED_DOCUMENT.POSITION,
                    Tables.MATRIX_SHRED_DOCUMENT.NEXTGEN_DOCUMENT_ID,
                    Tables.MATRIX_SHRED_DOCUMENT.NAME,
                    Tables.MATRIX_SHRED_DOCUMENT.FILE_TYPE);
            for (ResolvedDocument document : batch) {
                // Each document row carries the run id and its position in the list, and the batch
                // is executed without returning ids.
                insert = insert.values(runId, document.position(), document.nextgenDocumentId(),
                        document.name(), document.fileType());
            }
            insert.execute();
        }
    }
}
