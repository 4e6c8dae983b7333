/*
 * Defines what each entity type's adapter must supply so that contracts, opportunities, proposals
 * and misc analyses can be handled alike: an access check, a writability check and the owning
 * column. An implementation is looked up by the value its type() returns, so that value identifies
 * it.
 */
package com.calvitra.matrixshred.adapter;

import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.nextgen.exception.EntityIsArchivedException;

import org.jooq.TableField;

/**
 * Adapter for one Bid Matrix Shred entity type. Owns the type-specific behavior — access
 * validation, archived checks and the owning column.
 */
public interface MatrixShredEntityAdapter {

    /**
     * Key used by the registry. Each enum value must be returned by exactly one adapter, or the
     * registry constructor throws.
     */
    MatrixShredEntityType type();

    /**
     * Validates the entity exists in the workspace. Throws {@link
     * com.calvitra.matrixshred.exception.MatrixShredException} when not.
     */
    void assertAccess(int workspaceId, int entityId) throws MatrixShredException;

    /**
     * Throws {@link com.calvitra.nextgen.exception.EntityIsArchivedException} if the entity
     * is archived. MISC_ANALYSIS has no archived concept and implements this as a no-op.
     */
    void assertWritable(int workspaceId, int entityId);

    /** Non-throwing variant of {@link #assertWritable}. */
    default boolean isWritable(int workspaceId, int entityId) {
        // Only EntityIsArchivedException maps to false. Any other runtime exception thrown by
        // assertWritable still propagates to the caller.
        try {
            assertWritable(workspaceId, entityId);
            return true;
        } catch (EntityIsArchivedException e) {
            return false;
        }
    }

    /** The {@code matrix_shred} column that points at this entity (e.g. {@code CONTRACT_ID}). */
    TableField<MatrixShredRecord, Integer> ownerColumn();
}
