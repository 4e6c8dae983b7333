/*
 * Locks and unlocks contract shredding reports through the shared LockService. It is given a
 * LockManager built with report-specific failure messages and ReportLockedException as the
 * exception to raise. The base class calls back into performLockUpdate to write a lock and into
 * getLockState to read who holds it, both through ContractShreddingReportRepository.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.repository.shredding.ContractShreddingReportRepository;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ContractShreddingLockService extends LockService<ReportLockedException> {

    /**
     * Each message has one %s placeholder and is handed to the LockManager builder, which fills in
     * the user named in the message.
     */
    private static final String REPORT_LOCK_FAILURE_MESSAGE = "Shredding report is currently being reviewed by %s";
    private static final String REPORT_UNLOCK_FAILURE_MESSAGE =
            "Shredding report is locked by %s and can only be unlocked by that user";

    private final ContractShreddingReportRepository contractShreddingReportRepository;

    @Autowired
    protected ContractShreddingLockService(ContractShreddingReportRepository contractShreddingReportRepository) {
        super(LockManager.builder()
                .lockFailureMessage(REPORT_LOCK_FAILURE_MESSAGE)
                .unlockFailureMessage(REPORT_UNLOCK_FAILURE_MESSAGE)
                .exceptionFactory(ReportLockedException::new)
                .build());
        this.contractShreddingReportRepository = contractShreddingReportRepository;
    }

    @Override
    protected void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
        // entityId is not passed on, so the lock write is keyed only by report id, lock flag, user
        // and workspace.
        contractShreddingReportRepository.updateContractShreddingLock(targetId, lock, username, workspaceId);
    }

    @Override
    public void updateAllLocksForUser(boolean lock, String username) {
        // Covers all of the user's contract shredding reports in a single repository call, with no
        // workspace argument.
        contractShreddingReportRepository.updateAllContractShreddingLocks(username, lock);
    }

    @Override
    protected LockState getLockState(int targetId, Integer entityId, int workspaceId) {
        // Unlike the write, the read is scoped by workspace, entity and report id.
        ShreddingReport shreddingReport = contractShreddingReportRepository.fetchContractShreddingReport(workspaceId, entityId, targetId);
        // The holder is taken from the report's updatedBy column, so whoever last updated the
        // report is shown as the lock owner.
        return LockState.builder()
                .isLocked(shreddingReport.getLocked())
                .lockedBy(shreddingReport.getUpdatedBy())
                .build();
    }
}
