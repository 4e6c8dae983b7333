/*
 * Adapter for PROPOSAL. Access checks come from the base class, writes are refused through the
 * proposal service's archived check, and shred rows link through PROPOSAL_ID. The registry keys
 * this bean by the PROPOSAL value from type().
 */
package com.calvitra.matrixshred.adapter;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.ProposalService;

import org.jooq.TableField;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Workspace-scoped adapter for the PROPOSAL entity. Collaborators are injected {@code @Lazy}.
 */
@Component
public class ProposalMatrixShredAdapter extends AbstractMatrixShredEntityAdapter {

    private final ProposalService proposalService;

    public ProposalMatrixShredAdapter(
            @Lazy NextgenEntityManager nextgenEntityManager, @Lazy ProposalService proposalService) {
        super(nextgenEntityManager);
        this.proposalService = proposalService;
    }

    @Override
    public MatrixShredEntityType type() {
        return MatrixShredEntityType.PROPOSAL;
    }

    @Override
    public void assertWritable(int workspaceId, int entityId) {
        // Called with the workspace id, then the entity id. Any exception it throws stops the
        // write, and only EntityIsArchivedException becomes false in isWritable.
        proposalService.assertProposalNotArchived(workspaceId, entityId);
    }

    @Override
    public TableField<MatrixShredRecord, Integer> ownerColumn() {
        return Tables.MATRIX_SHRED.PROPOSAL_ID;
    }
}
