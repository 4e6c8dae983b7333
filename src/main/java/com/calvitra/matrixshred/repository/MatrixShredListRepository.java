/*
 * Lists the matrix shred runs of one owner in one workspace, newest first, as flat ListRow values.
 * findRows sends a single query that reads the run row, left-joins the creator's user row for a
 * display name and gathers document names through a correlated subquery. toRow then maps each
 * result record to a ListRow.
 */
package com.calvitra.matrixshred.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;
import com.calvitra.matrixshred.entity.MatrixShredStatus;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** The list rows for one owner. */
@Repository
@RequiredArgsConstructor
public class MatrixShredListRepository {

    /**
     * One run as the list shows it. documentNames is never null: it holds the names in position
     * order, or nothing when the run has no document rows.
     */
    public record ListRow(int id, String name, String dictionaryName, int documentCount, List<String> documentNames, OffsetDateTime createdAt,
            String createdBy, String createdByDisplayName, int totalHits, String orientation, MatrixShredStatus status, String errorCode) {
    }

    /**
     * The document names as one array, aggregated back up in {@code position} order — one row per run, with no fan-out to undo
     * in application code.
     */
    private static final Field<String[]> DOCUMENT_NAMES = DSL.field(DSL.select(DSL.arrayAgg(Tables.MATRIX_SHRED_DOCUMENT.NAME)
            .orderBy(Tables.MATRIX_SHRED_DOCUMENT.POSITION))
            .from(Tables.MATRIX_SHRED_DOCUMENT)
            .where(Tables.MATRIX_SHRED_DOCUMENT.MATRIX_SHRED_ID.eq(Tables.MATRIX_SHRED.ID)))
            .as("document_names");

    /**
     * Built from the joined user's first and last name and the run's CREATED_BY, then aliased so
     * toRow can read it back through this same field.
     */
    private static final Field<String> CREATED_BY_DISPLAY_NAME =
            MatrixShredUserNames.displayName(Tables.USERS.FIRST_NAME, Tables.USERS.LAST_NAME, Tables.MATRIX_SHRED.CREATED_BY)
                    .as("created_by_display_name");

    private final DSLContext dsl;

    /**
     * ownerColumn picks which MATRIX_SHRED owner column to match. For example, PROPOSAL_ID with
     * ownerId 12 returns only proposal 12's runs in the workspace. Ordering by id after created_at
     * keeps runs with equal timestamps in a stable order, with the later id first.
     */
    public List<ListRow> findRows(int workspaceId, TableField<MatrixShredRecord, Integer> ownerColumn, int ownerId) {
        // The left join keeps runs whose CREATED_BY matches no USERS row instead of dropping them.
        // For those runs the display-name expression sees null first and last names.
        return dsl.select(Tables.MATRIX_SHRED.ID, Tables.MATRIX_SHRED.NAME, Tables.MATRIX_SHRED.DICTIONARY_NAME,
                        Tables.MATRIX_SHRED.DOCUMENT_COUNT, DOCUMENT_NAMES, Tables.MATRIX_SHRED.CREATED_AT, Tables.MATRIX_SHRED.CREATED_BY,
                        CREATED_BY_DISPLAY_NAME, Tables.MATRIX_SHRED.TOTAL_HITS, Tables.MATRIX_SHRED.ORIENTATION, Tables.MATRIX_SHRED.STATUS,
                        Tables.MATRIX_SHRED.ERROR_CODE)
                .from(Tables.MATRIX_SHRED)
                .leftJoin(Tables.USERS).on(Tables.USERS.USER_NAME.eq(Tables.MATRIX_SHRED.CREATED_BY))
                .where(Tables.MATRIX_SHRED.WORKSPACE_ID.eq(workspaceId)).and(ownerColumn.eq(ownerId))
                .orderBy(Tables.MATRIX_SHRED.CREATED_AT.desc(), Tables.MATRIX_SHRED.ID.desc())
                .fetch(MatrixShredListRepository::toRow);
    }

    private static ListRow toRow(org.jooq.Record row) {
        // array_agg over zero rows yields SQL NULL, not an empty array, so a run with no document
        // rows arrives here as null.
        String[] documentNames = row.get(DOCUMENT_NAMES);
        // Enum.valueOf throws unless STATUS holds the exact name of a MatrixShredStatus constant.
        return new ListRow(row.get(Tables.MATRIX_SHRED.ID), row.get(Tables.MATRIX_SHRED.NAME), row.get(Tables.MATRIX_SHRED.DICTIONARY_NAME),
                row.get(Tables.MATRIX_SHRED.DOCUMENT_COUNT), documentNames == null ? List.of() : Arrays.asList(documentNames),
                row.get(Tables.MATRIX_SHRED.CREATED_AT), row.get(Tables.MATRIX_SHRED.CREATED_BY),
                row.get(CREATED_BY_DISPLAY_NAME), row.get(Tables.MATRIX_SHRED.TOTAL_HITS), row.get(Tables.MATRIX_SHRED.ORIENTATION),
                MatrixShredStatus.valueOf(row.get(Tables.MATRIX_SHRED.STATUS)), row.get(Tables.MATRIX_SHRED.ERROR_CODE));
    }
}
