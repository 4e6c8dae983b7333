/*
 * Adapter for OPPORTUNITY. Access checks come from the base class, the archived check is delegated
 * to the opportunity service, and shred rows link through OPPORTUNITY_ID. Both collaborators are
 * injected @Lazy, so Spring passes in a proxy and resolves the real bean on first use.
 */
package com.calvitra.matrixshred.adapter;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.OpportunityService;

import org.jooq.TableField;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Workspace-scoped adapter for the OPPORTUNITY entity. Collaborators are injected {@code @Lazy}.
 */
@Component
public class OpportunityMatrixShredAdapter extends AbstractMatrixShredEntityAdapter {

    private final OpportunityService opportunityService;

    public OpportunityMatrixShredAdapter(
            @Lazy NextgenEntityManager nextgenEntityManager,
            @Lazy OpportunityService opportunityService) {
        super(nextgenEntityManager);
        this.opportunityService = opportunityService;
    }

    @Override
    public MatrixShredEntityType type() {
        return MatrixShredEntityType.OPPORTUNITY;
    }

    @Override
    public void assertWritable(int workspaceId, int entityId) {
        // Parameters go in the order workspace id, then entity id, matching this method.
        // isWritable reports false when this throws EntityIsArchivedException.
        opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
    }

    @Override
    public TableField<MatrixShredRecord, Integer> ownerColumn() {
        return Tables.MATRIX_SHRED.OPPORTUNITY_ID;
    }
}
