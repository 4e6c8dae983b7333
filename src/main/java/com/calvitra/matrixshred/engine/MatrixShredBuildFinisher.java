/*
 * Ends a claimed build attempt as complete or failed. Both outcomes run one transaction that
 * writes the terminal status only if this attempt still owns the analysis, and then publishes the
 * terminal event to the attempt's stream. If ownership is lost, it throws instead of publishing. A
 * completion then writes an activity log entry outside that transaction; a failure there is logged
 * and not rethrown.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.matrixshred.entity.MatrixShredRunErrorCode;
import com.calvitra.matrixshred.entity.MatrixShredStatus;
import com.calvitra.matrixshred.exception.MatrixShredOwnershipLostException;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;
import com.calvitra.matrixshred.sse.MatrixShredRunEvents;
import com.calvitra.matrixshred.sse.MatrixShredSseEvent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Closes an attempt: one transaction writes its terminal status and publishes its terminal event.
 * A completed build is also recorded in the activity log.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MatrixShredBuildFinisher {

    private final MatrixShredRunRepository runRepository;

    private final MatrixShredRunEvents runEvents;

    private final ActivityLogService activityLogService;

    private final TransactionTemplate transactionTemplate;

    public void complete(ClaimedBuild build, String name, int documentCount,
                         MatrixShredSseEvent completedEvent) {

        // Status and event are committed first; an ownership loss throws out of here, so no
        // activity entry is written for it.
        finish(build, MatrixShredStatus.COMPLETE, null, completedEvent);
        // Runs after the transaction has returned, so a logging failure cannot undo the completed
        // status.
        recordRan(build.claim(), name, documentCount);
    }

    public void fail(ClaimedBuild build, MatrixShredRunErrorCode errorCode, MatrixShredSseEvent failedEvent) {
        // A failure carries an error code and writes no activity entry.
        finish(build, MatrixShredStatus.FAILED, errorCode, failedEvent);
    }

    private void finish(ClaimedBuild build, MatrixShredStatus status, MatrixShredRunErrorCode errorCode,
                        MatrixShredSseEvent terminalEvent) {
        // Because publishing happens inside the transaction, a runtime exception from publish also
        // rolls back the status write.
        transactionTemplate.executeWithoutResult(transaction -> {
            // The repository returns false when it did not write the status for this analysis and
            // attempt pair.
            if (!runRepository.finish(build.matrixShredId(), build.attemptId(), status, errorCode)) {
                // This attempt no longer owns the analysis, so it must not publish its end.
                throw new MatrixShredOwnershipLostException(build.matrixShredId(), build.attemptId());
            }
            runEvents.publish(build.run(), terminalEvent);
        });
    }

    /** Written only on success. */
    private void recordRan(MatrixShredRunRepository.Claim claim, String name, int documentCount) {
        try {
            // Actor, workspace and owner come from the claim; the activity area and the owner's
            // entity type are both mapped from the claim's owner type.
            activityLogService.record(ActivityEvent.builder()
                    .actor(claim.createdBy())
                    .workspace(claim.workspaceId())
                    .area(claim.ownerType().getActivityArea())
                    .subArea(SubArea.MATRIX_SHRED)
                    .action(ActionType.ANALYSE)
                    .entity(ActivityEntityType.MATRIX_SHRED, claim.matrixShredId())
                    .owner(claim.ownerType().getActivityEntityType(), claim.ownerId())
                    .describedAs(ActivityEventDescription.MATRIX_SHRED_ANALYSE, name, documentCount)
                    .build());
        } catch (RuntimeException e) {
            // Never mask a build that completed: the status is written, only its log line is missing.
            log.error("Matrix Shred {} completed but its activity could not be recorded",
                    claim.matrixShredId(), e);
        }
    }
}
