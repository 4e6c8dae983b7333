/*
 * Locks and unlocks shredding reports of opportunities through the shared LockService: the
 * LockManager carries this domain's messages and ReportLockedException, and the overrides write
 * and read the lock through OpportunityShreddingReportRepository. The lock holder is the user who last updated the report.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.repository.shredding.OpportunityShreddingReportRepository;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import org.springframework.stereotype.Service;

/**
 * Provides the report-lock steps that LockService.updateLock calls: first read the state, then
 * write it.
 */
@Service
public class OpportunityShreddingLockService extends LockService<ReportLockedException> {

    /**
     * The %s is filled with the holder from getLockState, that is, the report's updatedBy.
     */
    private static final String REPORT_LOCK_FAILURE_MESSAGE = "Shredding report is currently being reviewed by %s";
    private static final String REPORT_UNLOCK_FAILURE_MESSAGE = "Shredding report is locked by %s and can only be unlocked by that user";

    private final OpportunityShreddingReportRepository repository;

    /**
     * The factory makes LockService throw a ReportLockedException carrying the formatted message.
     * For example, a report locked by userA and requested by userB gives "Shredding report is
     * currently being reviewed by userA".
     */
    public OpportunityShreddingLockService(OpportunityShreddingReportRepository repository) {
        super(LockManager.<ReportLockedException>builder()
                .lockFailureMessage(REPORT_LOCK_FAILURE_MESSAGE)
                .unlockFailureMessage(REPORT_UNLOCK_FAILURE_MESSAGE)
                .exceptionFactory(ReportLockedException::new)
                .build());
        this.repository = repository;
    }

    @Override
    protected void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
        // The write ignores entityId; the report is addressed only by targetId and workspace.
        repository.updateOpportunityShreddingLock(targetId, lock, username, workspaceId);
    }

    @Override
    public void updateAllLocksForUser(boolean lock, String username) {
        // Note the argument order: the repository takes the username first and then the lock flag.
        repository.updateAllOpportunityShreddingLocks(username, lock);
    }

    @Override
    protected LockState getLockState(int targetId, Integer entityId, int workspaceId) {
        ShreddingReport report = repository.fetchOpportunityShreddingReport(workspaceId, entityId, targetId);
        // A report that is not found counts as unlocked, so updateLock goes on to the write.
        if (report == null) {
            return LockState.builder().isLocked(false).build();
        }
        // A null locked flag counts as unlocked in isEntityLockedByAnotherUser, because it tests
        // Boolean.TRUE.equals.
        return LockState.builder()
                .isLocked(report.getLocked())
                .lockedBy(report.getUpdatedBy())
                .build();
    }
}
