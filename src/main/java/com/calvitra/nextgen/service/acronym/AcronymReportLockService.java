/*
 * Locks and unlocks acronym reports of proposals through the shared LockService: the
 * LockManager carries this domain's messages and ReportLockedException, and the overrides write
 * and read the lock through AcronymReportRepository. The lock holder is the user who last updated the report.
 */
package com.calvitra.nextgen.service.acronym;

import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.repository.acronym.AcronymReportRepository;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import org.springframework.stereotype.Service;

@Service
public class AcronymReportLockService extends LockService<ReportLockedException> {

    private static final String REPORT_LOCK_FAILURE_MESSAGE = "Acronym report is currently being reviewed by %s";
    private static final String REPORT_UNLOCK_FAILURE_MESSAGE = "Acronym report is locked by %s and can only be unlocked by that user";

    private final AcronymReportRepository repository;

    public AcronymReportLockService(AcronymReportRepository repository) {
        super(LockManager.<ReportLockedException>builder()
                .lockFailureMessage(REPORT_LOCK_FAILURE_MESSAGE)
                .unlockFailureMessage(REPORT_UNLOCK_FAILURE_MESSAGE)
                .exceptionFactory(ReportLockedException::new)
                .build());
        this.repository = repository;
    }

    @Override
    protected void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
        repository.updateReportLock(targetId, lock, username, workspaceId);
    }

    @Override
    public void updateAllLocksForUser(boolean lock, String username) {
        repository.updateAllReportLocks(username, lock);
    }

    @Override
    protected LockState getLockState(int targetId, Integer entityId, int workspaceId) {
        NextgenAcronymReport report = repository.getReport(entityId, targetId, workspaceId);
        if (report == null) {
            return LockState.builder().isLocked(false).build();
        }
        return LockState.builder()
                .isLocked(report.getLocked())
                .lockedBy(report.getUpdatedBy())
                .build();
    }

    /**
     * The caller must hold the report's review lock: a report locked by someone else, or not
     * locked at all, cannot be changed.
     */
    public void verifyLockOwnership(NextgenAcronymReport report, String username) throws LockedException {
        if (!Boolean.TRUE.equals(report.getLocked())) {
            throw new ReportLockedException("The report must be locked before it can be changed");
        }
        if (isEntityLockedByAnotherUser(report.getLocked(), report.getUpdatedBy(), username)) {
            throw new ReportLockedException(String.format(REPORT_LOCK_FAILURE_MESSAGE, report.getUpdatedBy()));
        }
    }
}
