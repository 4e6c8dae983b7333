/*
 * Binds the CONTRACT entity type to its services. Access checks come from the shared base class,
 * the archived check goes to the contract service, and shred rows for a contract are found through
 * the CONTRACT_ID column. The registry indexes this bean by the type it returns, so that value
 * must not be returned by any other adapter.
 */
package com.calvitra.matrixshred.adapter;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.nextgen.service.ContractDetailsSamGovService;
import com.calvitra.nextgen.service.NextgenEntityManager;

import org.jooq.TableField;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Workspace-scoped adapter for the CONTRACT entity. Collaborators are injected {@code @Lazy}.
 */
@Component
public class ContractMatrixShredAdapter extends AbstractMatrixShredEntityAdapter {

    private final ContractDetailsSamGovService contractService;

    public ContractMatrixShredAdapter(
            @Lazy NextgenEntityManager nextgenEntityManager,
            @Lazy ContractDetailsSamGovService contractService) {
        super(nextgenEntityManager);
        this.contractService = contractService;
    }

    @Override
    public MatrixShredEntityType type() {
        return MatrixShredEntityType.CONTRACT;
    }

    @Override
    public void assertWritable(int workspaceId, int entityId) {
        // The contract service takes the entity id first and the workspace id second, the reverse
        // of this method's parameters.
        contractService.assertContractNotArchived(entityId, workspaceId);
    }

    @Override
    public TableField<MatrixShredRecord, Integer> ownerColumn() {
        return Tables.MATRIX_SHRED.CONTRACT_ID;
    }
}
