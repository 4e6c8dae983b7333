/*
 * Adapter for MISC_ANALYSIS. Access checks come from the shared base class, writes are never
 * blocked because assertWritable does nothing, and shred rows link to the entity through
 * MISC_ANALYSIS_ID.
 */
package com.calvitra.matrixshred.adapter;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.nextgen.service.NextgenEntityManager;

import org.jooq.TableField;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Workspace-scoped adapter for the MISC_ANALYSIS entity. Misc analysis has no archived state,
 * so {@link #assertWritable} is a no-op.
 */
@Component
public class MiscAnalysisMatrixShredAdapter extends AbstractMatrixShredEntityAdapter {

    /**
     * Needs only the entity manager, since no archived lookup is made for this type. It is
     * injected lazily, like the other adapters' collaborators.
     */
    public MiscAnalysisMatrixShredAdapter(@Lazy NextgenEntityManager nextgenEntityManager) {
        super(nextgenEntityManager);
    }

    @Override
    public MatrixShredEntityType type() {
        return MatrixShredEntityType.MISC_ANALYSIS;
    }

    @Override
    public void assertWritable(int workspaceId, int entityId) {
        // Misc analysis has no archived concept.
    }

    @Override
    public TableField<MatrixShredRecord, Integer> ownerColumn() {
        return Tables.MATRIX_SHRED.MISC_ANALYSIS_ID;
    }
}
