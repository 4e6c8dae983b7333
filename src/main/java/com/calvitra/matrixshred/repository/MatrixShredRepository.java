/*
 * Writes single MATRIX_SHRED rows: it inserts a run as PENDING, renames it only while COMPLETE and
 * deletes it only once COMPLETE or FAILED. After insertion every change is scoped through onEntity
 * to the run id, workspace and owner column, so no row is changed through the wrong workspace or
 * owner. Database errors from insert and rename become MatrixShredException through
 * MatrixShredConstraintViolations, keyed by the entity type.
 */
package com.calvitra.matrixshred.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.entity.MatrixShredStatus;
import com.calvitra.matrixshred.exception.MatrixShredException;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.TableField;
import org.jooq.exception.DataAccessException;
import org.springframework.stereotype.Repository;

/** Writes the row that names a matrix shred run. */
@Repository
@RequiredArgsConstructor
public class MatrixShredRepository {

    private final DSLContext dsl;

    /** Inserts a new {@code PENDING} run and returns its id. */
    public int insertRun(NewMatrixShredRun run) throws MatrixShredException {
        try {
            // Only the owner column named by the run is set, and the others stay null;
            // MatrixShredOwners relies on this to read the owner kind back. RETURNING hands back
            // the generated id in the same round trip, and fetchSingle throws if no row comes
            // back.
            return dsl.insertInto(Tables.MATRIX_SHRED)
                    .set(Tables.MATRIX_SHRED.WORKSPACE_ID, run.workspaceId())
                    .set(run.ownerColumn(), run.ownerId())
                    .set(Tables.MATRIX_SHRED.NAME, run.name())
                    .set(Tables.MATRIX_SHRED.ORIENTATION, run.orientation().name())
                    .set(Tables.MATRIX_SHRED.STATUS, MatrixShredStatus.PENDING.name())
                    .set(Tables.MATRIX_SHRED.DICTIONARY_ID, run.dictionaryId())
                    .set(Tables.MATRIX_SHRED.DICTIONARY_NAME, run.dictionaryName())
                    .set(Tables.MATRIX_SHRED.DOCUMENT_COUNT, run.documentCount())
                    .set(Tables.MATRIX_SHRED.CREATED_BY, run.createdBy())
                    .returning(Tables.MATRIX_SHRED.ID)
                    .fetchSingle()
                    .getId();
        } catch (DataAccessException e) {
            throw MatrixShredConstraintViolations.refusalFor(e, run.entityType());
        }
    }

    /**
     * Renames a {@code COMPLETE} run, returning the previous name, or empty when there is no such run to rename. The row is
     * locked between reading the old name and writing the new one.
     */
    public Optional<String> renameIfComplete(int matrixShredId, int workspaceId, MatrixShredEntityType entityType,
            TableField<MatrixShredRecord, Integer> ownerColumn, int ownerId, String newName) throws MatrixShredException {
        // The locking read and the update share this one condition, so the update only touches a
        // row that is still COMPLETE under the same owner.
        Condition completeOnOwner = onEntity(matrixShredId, workspaceId, ownerColumn, ownerId)
                .and(Tables.MATRIX_SHRED.STATUS.eq(MatrixShredStatus.COMPLETE.name()));
        // FOR UPDATE holds the row lock only until the surrounding transaction ends. The read and
        // the update must therefore run in one transaction for the lock to cover both.
        Optional<String> oldName = dsl.select(Tables.MATRIX_SHRED.NAME)
                .from(Tables.MATRIX_SHRED)
                .where(completeOnOwner)
                .forUpdate()
                .fetchOptional(Tables.MATRIX_SHRED.NAME);
        if (oldName.isEmpty()) {
            return oldName; // absent, another entity's, or not complete - the caller cannot tell them apart
        }
        try {
            // entityType comes from the caller because this method never reads the row's owner
            // kind. It is used only to shape the refusal raised when the update fails.
            dsl.update(Tables.MATRIX_SHRED).set(Tables.MATRIX_SHRED.NAME, newName).where(completeOnOwner).execute();
            return oldName;
        } catch (DataAccessException e) {
            throw MatrixShredConstraintViolations.refusalFor(e, entityType);
        }
    }

    /** Deletes a run that has finished, returning its name; empty otherwise. */
    public Optional<String> deleteIfFinished(int matrixShredId, int workspaceId,
            TableField<MatrixShredRecord, Integer> ownerColumn, int ownerId) {
        // A single DELETE with RETURNING checks the status and removes the row at once, so no lock
        // is taken. A PENDING run, or one under another owner or workspace, yields empty.
        return dsl.deleteFrom(Tables.MATRIX_SHRED)
                .where(onEntity(matrixShredId, workspaceId, ownerColumn, ownerId))
                .and(Tables.MATRIX_SHRED.STATUS.in(MatrixShredStatus.COMPLETE.name(), MatrixShredStatus.FAILED.name()))
                .returningResult(Tables.MATRIX_SHRED.NAME)
                .fetchOptional(Tables.MATRIX_SHRED.NAME);
    }

    /**
     * Example: id 7, workspace 3, PROPOSAL_ID and 12 match run 7 only if it lies in workspace 3
     * and belongs to proposal 12.
     */
    private static Condition onEntity(int matrixShredId, int workspaceId, TableField<MatrixShredRecord, Integer> ownerColumn, int ownerId) {
        return Tables.MATRIX_SHRED.ID.eq(matrixShredId)
                .and(Tables.MATRIX_SHRED.WORKSPACE_ID.eq(workspaceId))
                .and(ownerColumn.eq(ownerId));
    }

}
