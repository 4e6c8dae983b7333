/*
 * Adapts the generic report locking in LockService to contract amendment reports by giving it
 * messages, an exception factory and the storage calls it needs. Lock writes, bulk per-user lock
 * updates and lock-state reads all go to AmendmentRepository. The current user comes from
 * ContextManagerService, and only lock-state reads use it.
 */
package com.calvitra.nextgen.service.amendment;

import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AmendmentContractLockService extends LockService<ReportLockedException> {

    /**
     * Each message template holds one %s placeholder, which stands for the username of the lock
     * holder.
     */
    private static final String REPORT_LOCK_FAILURE_MESSAGE =
        "Amendment report is currently being reviewed by %s";
    private static final String REPORT_UNLOCK_FAILURE_MESSAGE =
        "Amendment report is locked by %s and can only be unlocked by that user";

    private final AmendmentRepository amendmentRepository;
    private final ContextManagerService contextManagerService;

    @Autowired
    protected AmendmentContractLockService(AmendmentRepository amendmentRepository,
                                           ContextManagerService contextManagerService) {
        // The lock manager has to be built before the fields are assigned, because the super call
        // must come first. It only uses the static constants and a constructor reference, so it
        // does not depend on the injected repositories.
        super(LockManager.<ReportLockedException>builder()
               .lockFailureMessage(REPORT_LOCK_FAILURE_MESSAGE)
               .unlockFailureMessage(REPORT_UNLOCK_FAILURE_MESSAGE)
               .exceptionFactory(ReportLockedException::new)
               .build());
        this.amendmentRepository = amendmentRepository;
        this.contextManagerService = contextManagerService;
    }

    @Override
    protected void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
        // The entityId argument is ignored here, so a lock is keyed only by the report id, the
        // workspace and the username.
        amendmentRepository.updateContractAmendmentLock(targetId, lock, username, workspaceId);
    }

    @Override
    public void updateAllLocksForUser(boolean lock, String username) {
        // The repository takes username first and lock second, which is the reverse of this
        // method's parameter order.
        amendmentRepository.updateAllContractAmendmentLocks(username, lock);
    }

    @Override
    protected LockState getLockState(int targetId, Integer entityId, int workspaceId) throws SQLException {
        // Reading the lock state loads the whole report through the same query the service uses
        // for reads, scoped to the current user from the context. The entity id comes first and
        // the report id second, so targetId is the report id.
        Context ctx = contextManagerService.getContext();
        CompareReport report = amendmentRepository.getContractReport(entityId, targetId, workspaceId, ctx.getUsername());
        return LockState.builder()
            .isLocked(report.getIsLocked())
            .lockedBy(report.getIsLockedBy())
            .build();
    }
}
