/*
 * Locks and unlocks amendment reports of misc analyses through the shared LockService: the
 * LockManager carries this domain's messages and ReportLockedException, and the overrides write
 * and read the lock through AmendmentRepository. The lock holder is the user who last updated the report.
 */
package com.calvitra.nextgen.service.amendment;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

/**
 * Plugs this domain's storage into the generic LockService. The constructor hands the base class a
 * LockManager with the two failure texts and a ReportLockedException factory, and the three
 * overrides are the hooks through which lock reads and writes reach AmendmentRepository. Lock
 * state is read through the misc analysis report query, as the user of the current request.
 */
@Service
public class MiscAnalysisAmendmentLockService extends LockService<ReportLockedException> {

    /**
     * Each text has one %s placeholder, and both are handed only to the LockManager built in the
     * constructor.
     */
    private static final String REPORT_LOCK_FAILURE_MESSAGE = "Amendment report is currently being reviewed by %s";
    private static final String REPORT_UNLOCK_FAILURE_MESSAGE = "Amendment report is locked by %s and can only be unlocked by that user";

    private final AmendmentRepository repository;
    private final ContextManagerService contextManagerService;

    public MiscAnalysisAmendmentLockService(AmendmentRepository repository, ContextManagerService contextManagerService) {
        // The LockManager is built in the super call, before any field is set, so it can use only
        // the static texts and the constructor reference and no instance state.
        super(LockManager.<ReportLockedException>builder()
                .lockFailureMessage(REPORT_LOCK_FAILURE_MESSAGE)
                .unlockFailureMessage(REPORT_UNLOCK_FAILURE_MESSAGE)
                .exceptionFactory(ReportLockedException::new)
                .build());
        this.repository = repository;
        this.contextManagerService = contextManagerService;
    }

    @Override
    protected void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
        // The lock is written by report id, lock flag, username and workspace; entityId is not
        // passed on to the repository.
        repository.updateMiscAnalysisAmendmentLock(targetId, lock, username, workspaceId);
    }

    @Override
    public void updateAllLocksForUser(boolean lock, String username) {
        // The repository takes the username before the flag, the reverse of this method's
        // parameter order.
        repository.updateAllMiscAnalysisAmendmentLocks(username, lock);
    }

    @Override
    protected LockState getLockState(int targetId, Integer entityId, int workspaceId) throws SQLException {
        // The report is read as the user in the current request context, not as a parameter, so a
        // context must be set whenever the base class asks for lock state.
        CompareReport report = repository.getMiscAnalysisReport(entityId, targetId, workspaceId, contextManagerService.getContext().getUsername());
        // When the repository returns null, the report counts as unlocked and no holder is set.
        if (report == null) {
            return LockState.builder().isLocked(false).build();
        }
        return LockState.builder()
                .isLocked(report.getIsLocked())
                .lockedBy(report.getIsLockedBy())
                .build();
    }
}
