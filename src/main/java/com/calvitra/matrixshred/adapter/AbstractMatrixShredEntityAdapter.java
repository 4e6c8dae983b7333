/*
 * Provides the workspace access check shared by the entity adapters. A subclass supplies only its
 * type(), and assertAccess passes the workspace id, the entity id and that type's enum to the
 * entity manager.
 */
package com.calvitra.matrixshred.adapter;

import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisNotFoundException;
import com.calvitra.nextgen.service.NextgenEntityManager;

import java.sql.SQLException;

/** Shared {@code assertAccess} implementation for the workspace-scoped entity adapters. */
abstract class AbstractMatrixShredEntityAdapter implements MatrixShredEntityAdapter {

    private final NextgenEntityManager nextgenEntityManager;

    protected AbstractMatrixShredEntityAdapter(NextgenEntityManager nextgenEntityManager) {
        this.nextgenEntityManager = nextgenEntityManager;
    }

    @Override
    public void assertAccess(int workspaceId, int entityId) throws MatrixShredException {
        try {
            // Both a database error and a missing entity become the same ENTITY_NOT_FOUND error.
            // The caught exception is not passed on as a cause.
            nextgenEntityManager.validateNextgenEntityAccess(
                    workspaceId, entityId, type().getEntityTypeEnum());
        } catch (SQLException | MiscAnalysisNotFoundException e) {
            throw new MatrixShredException(MatrixShredErrorCode.ENTITY_NOT_FOUND);
        }
    }
}
