/*
 * Reads everything a result view of one run needs: the run header, a batch of run names, and the
 * run's categories, terms, placements, documents and non-zero counts. The header and name lookups
 * filter by workspace and rebuild the owner from the row through MatrixShredOwners. Owner checks
 * are left to the caller. The table reads take only the run id and return positions rather than
 * row ids. Placements and counts therefore point at categories, documents and terms by their
 * position in the lists fetched separately.
 */
package com.calvitra.matrixshred.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.MatrixShredCategory;
import com.calvitra.documentstore.db.tables.MatrixShredDocument;
import com.calvitra.documentstore.db.tables.MatrixShredTerm;
import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;
import com.calvitra.matrixshred.dto.MatrixShredResultResponse;
import com.calvitra.matrixshred.entity.MatrixShredDocumentStatus;
import com.calvitra.matrixshred.entity.MatrixShredStatus;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Reads matrix shred results — the run row, and the tables of a run's results.
 */
@Repository
@RequiredArgsConstructor
public class MatrixShredResultReadRepository {

    /** The run's header: its owner, status, stored form and the creator's display name. */
    public record ResultHeader(MatrixShredRunRepository.Owner owner, MatrixShredStatus status, String name, String orientation,
            Integer dictionaryId, String dictionaryName, OffsetDateTime createdAt, OffsetDateTime finishedAt, String createdByDisplayName,
            int totalHits) {
    }

    /** A run's identity: its owner, id and name. */
    public record MatrixShredName(MatrixShredRunRepository.Owner owner, int matrixShredId, String name) {
    }

    private static final Field<String> CREATED_BY_DISPLAY_NAME =
            MatrixShredUserNames.displayName(Tables.USERS.FIRST_NAME, Tables.USERS.LAST_NAME, Tables.MATRIX_SHRED.CREATED_BY)
                    .as("created_by_display_name");

    private final DSLContext dsl;

    /**
     * Matches on id and workspace only. The owner is not filtered here but returned inside the
     * header. The left join keeps a run whose creator has no USERS row.
     */
    public Optional<ResultHeader> findHeader(int matrixShredId, int workspaceId) {
        return dsl.select(Tables.MATRIX_SHRED.asterisk(), CREATED_BY_DISPLAY_NAME)
                .from(Tables.MATRIX_SHRED)
                .leftJoin(Tables.USERS).on(Tables.USERS.USER_NAME.eq(Tables.MATRIX_SHRED.CREATED_BY))
                .where(Tables.MATRIX_SHRED.ID.eq(matrixShredId)).and(Tables.MATRIX_SHRED.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(row -> {
                    // row.into copies the MATRIX_SHRED columns selected by asterisk into a typed
                    // record. The display name is not a column of that table, so it is read from
                    // the row itself.
                    MatrixShredRecord run = row.into(Tables.MATRIX_SHRED);
                    // Enum.valueOf throws unless STATUS holds an exact MatrixShredStatus name.
                    return new ResultHeader(MatrixShredOwners.ownerOf(run), MatrixShredStatus.valueOf(run.getStatus()), run.getName(),
                            run.getOrientation(), run.getDictionaryId(), run.getDictionaryName(), run.getCreatedAt(), run.getFinishedAt(),
                            row.get(CREATED_BY_DISPLAY_NAME), run.getTotalHits());
                });
    }

    /** The named runs of the workspace, for a batched check — one query rather than one per run. */
    public List<MatrixShredName> findNames(int workspaceId, Collection<Integer> matrixShredIds) {
        // Returns at once for null or empty input, so no query with an empty IN list is ever sent.
        if (matrixShredIds == null || matrixShredIds.isEmpty()) {
            return List.of();
        }
        // Ids that do not exist, or that lie in another workspace, are simply missing from the
        // result. With no ORDER BY, rows come back in whatever order the database returns them.
        return dsl.select(Tables.MATRIX_SHRED.asterisk())
                .from(Tables.MATRIX_SHRED)
                .where(Tables.MATRIX_SHRED.WORKSPACE_ID.eq(workspaceId)).and(Tables.MATRIX_SHRED.ID.in(matrixShredIds))
                .fetch(row -> {
                    MatrixShredRecord run = row.into(Tables.MATRIX_SHRED);
                    return new MatrixShredName(MatrixShredOwners.ownerOf(run), run.getId(), run.getName());
                });
    }

    /** The categories in {@code position} order. */
    public List<MatrixShredResultResponse.Category> findCategories(int matrixShredId) {
        // Each row becomes a Category of position, name and colour. The position is the key that
        // placements use to refer to the category.
        return dsl.select(Tables.MATRIX_SHRED_CATEGORY.POSITION, Tables.MATRIX_SHRED_CATEGORY.NAME, Tables.MATRIX_SHRED_CATEGORY.COLOUR)
                .from(Tables.MATRIX_SHRED_CATEGORY)
                .where(Tables.MATRIX_SHRED_CATEGORY.MATRIX_SHRED_ID.eq(matrixShredId))
                .orderBy(Tables.MATRIX_SHRED_CATEGORY.POSITION)
                .fetch(row -> new MatrixShredResultResponse.Category(row.value1(), row.value2(), row.value3()));
    }

    /** The terms in {@code position} order. */
    public List<MatrixShredResultResponse.Term> findTerms(int matrixShredId) {
        // The term positions returned here are what Placement and Count carry in place of term
        // ids.
        return dsl.select(Tables.MATRIX_SHRED_TERM.POSITION, Tables.MATRIX_SHRED_TERM.NAME, Tables.MATRIX_SHRED_TERM.TERM_TYPE,
                        Tables.MATRIX_SHRED_TERM.COLOUR)
                .from(Tables.MATRIX_SHRED_TERM)
                .where(Tables.MATRIX_SHRED_TERM.MATRIX_SHRED_ID.eq(matrixShredId))
                .orderBy(Tables.MATRIX_SHRED_TERM.POSITION)
                .fetch(row -> new MatrixShredResultResponse.Term(row.value1(), row.value2(), row.value3(), row.value4()));
    }

    /** The terms placed in each category, by category position and then by {@code position} within the category. */
    public List<MatrixShredResultResponse.Placement> findPlacements(int matrixShredId) {
        // The aliases name the joined tables, so category.POSITION and term.POSITION can be
        // selected side by side.
        MatrixShredCategory category = Tables.MATRIX_SHRED_CATEGORY.as("category");
        MatrixShredTerm term = Tables.MATRIX_SHRED_TERM.as("term");
        // Joins each category-term link to its category and to its term, replacing both ids with
        // positions. Only the category carries the run filter. For example, a link between
        // category position 1 and term position 4 comes back as Placement(1, 4, colour). Within a
        // category, rows follow the link's own POSITION, not the term position.
        return dsl.select(category.POSITION, term.POSITION, Tables.MATRIX_SHRED_CATEGORY_TERM.COLOUR)
                .from(Tables.MATRIX_SHRED_CATEGORY_TERM)
                .join(category).on(category.ID.eq(Tables.MATRIX_SHRED_CATEGORY_TERM.CATEGORY_ID))
                .join(term).on(term.ID.eq(Tables.MATRIX_SHRED_CATEGORY_TERM.TERM_ID))
                .where(category.MATRIX_SHRED_ID.eq(matrixShredId))
                .orderBy(category.POSITION, Tables.MATRIX_SHRED_CATEGORY_TERM.POSITION)
                .fetch(row -> new MatrixShredResultResponse.Placement(row.value1(), row.value2(), row.value3()));
    }

    /** Every document of the run in {@code position} order, whatever its status. */
    public List<MatrixShredResultResponse.Document> findDocuments(int matrixShredId) {
        // DSL.field turns the IS NOT NULL condition into a Boolean column. It is true when the
        // document has a NEXTGEN_DOCUMENT_ID, and the id itself is not returned.
        return dsl.select(Tables.MATRIX_SHRED_DOCUMENT.POSITION, Tables.MATRIX_SHRED_DOCUMENT.NAME, Tables.MATRIX_SHRED_DOCUMENT.FILE_TYPE,
                        Tables.MATRIX_SHRED_DOCUMENT.STATUS, DSL.field(Tables.MATRIX_SHRED_DOCUMENT.NEXTGEN_DOCUMENT_ID.isNotNull()),
                        Tables.MATRIX_SHRED_DOCUMENT.TOTAL_HITS)
                .from(Tables.MATRIX_SHRED_DOCUMENT)
                .where(Tables.MATRIX_SHRED_DOCUMENT.MATRIX_SHRED_ID.eq(matrixShredId))
                .orderBy(Tables.MATRIX_SHRED_DOCUMENT.POSITION)
                .fetch(row -> new MatrixShredResultResponse.Document(row.value1(), row.value2(), row.value3(),
                        MatrixShredDocumentStatus.valueOf(row.value4()), row.value5(), row.value6()));
    }

    /**
     * Only the non-zero counts, by document position and then term position.
     */
    public List<MatrixShredResultResponse.Count> findCounts(int matrixShredId) {
        // Aliases let the document and term POSITION columns be selected and ordered on together.
        MatrixShredDocument document = Tables.MATRIX_SHRED_DOCUMENT.as("document");
        MatrixShredTerm term = Tables.MATRIX_SHRED_TERM.as("term");
        // Zero counts are excluded, so a document and term pair missing from the list means no
        // hits. For example, document position 2, term position 0 and HIT_COUNT 5 give Count(2, 0,
        // 5), while the same pair with a count of 0 gives no row.
        return dsl.select(document.POSITION, term.POSITION, Tables.MATRIX_SHRED_COUNT.HIT_COUNT)
                .from(Tables.MATRIX_SHRED_COUNT)
                .join(document).on(document.ID.eq(Tables.MATRIX_SHRED_COUNT.MATRIX_SHRED_DOCUMENT_ID))
                .join(term).on(term.ID.eq(Tables.MATRIX_SHRED_COUNT.TERM_ID))
                .where(document.MATRIX_SHRED_ID.eq(matrixShredId)).and(Tables.MATRIX_SHRED_COUNT.HIT_COUNT.gt(0))
                .orderBy(document.POSITION, term.POSITION)
                .fetch(row -> new MatrixShredResultResponse.Count(row.value1(), row.value2(), row.value3()));
    }

}
