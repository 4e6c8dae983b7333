/*
 * Retries a Matrix Shred on behalf of its creator within one transaction. It asserts read and
 * write access on the entity, then loads the retry target, treating it as not found unless its
 * owner matches the path. Callers other than the creator are rejected with RETRY_NOT_PERMITTED.
 * Finally it resets the row and asks the dispatcher to start a run after commit, passing along the
 * target's document count.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.matrixshred.adapter.MatrixShredEntityAdapter;
import com.calvitra.matrixshred.adapter.MatrixShredEntityAdapters;
import com.calvitra.matrixshred.engine.MatrixShredRunDispatcher;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Re-runs a {@code FAILED} Matrix Shred: reset the row, then hand it to the engine again. */
@Service
@RequiredArgsConstructor
public class MatrixShredRetryService {

    private final MatrixShredEntityAdapters adapters;
    private final MatrixShredRunRepository runRepository;
    private final MatrixShredRunDispatcher dispatcher;
    private final ContextManagerService contextManagerService;

    /**
     * Spring rolls back only unchecked exceptions by default. Listing MatrixShredException makes
     * the checked error codes thrown here roll back as well.
     */
    @Transactional(rollbackFor = {SQLException.class, MatrixShredException.class})
    public void retry(MatrixShredEntityType type, int entityId, int matrixShredId) throws MatrixShredException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        MatrixShredEntityAdapter adapter = adapters.forType(type);
        adapter.assertAccess(workspaceId, entityId);
        adapter.assertWritable(workspaceId, entityId);
        MatrixShredRunRepository.RetryTarget target = runRepository.findRetryTarget(matrixShredId, workspaceId)
                .filter(found -> found.owner().equals(new MatrixShredRunRepository.Owner(type, entityId)))
                .orElseThrow(() -> new MatrixShredException(MatrixShredErrorCode.MATRIX_SHRED_NOT_FOUND));
        // Only the user who created the shred may retry it. Any other caller fails even with write
        // access to the entity.
        if (!target.createdBy().equals(context.getUsername())) {
            throw new MatrixShredException(MatrixShredErrorCode.RETRY_NOT_PERMITTED);
        }
        // Reset within this transaction; the fresh attempt is dispatched only after it commits.
        runRepository.resetForRetry(matrixShredId, type);
        // The dispatch is deferred until after commit, so the engine never starts from a reset
        // that could still roll back.
        dispatcher.dispatchAfterCommit(matrixShredId, workspaceId, target.documentCount());
    }
}
