/*
 * Starts a queued Matrix Shred once the transaction that queued it has committed: it opens (or
 * finds) the build's stream, announces the build as QUEUED on it, and asks the scheduler to start
 * whatever fits. Outside a transaction this happens at once. A failure here is logged only; the
 * reaper picks the build up later.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.matrixshred.entity.MatrixShredEventType;
import com.calvitra.matrixshred.entity.MatrixShredPhase;
import com.calvitra.matrixshred.sse.MatrixShredRunEvents;
import com.calvitra.matrixshred.sse.MatrixShredSseEvent;
import com.calvitra.notification.fanout.AfterCommit;

import java.time.Clock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Component
@RequiredArgsConstructor
public class MatrixShredRunDispatcher {

    private final MatrixShredAttemptStreams attemptStreams;
    private final MatrixShredRunEvents runEvents;
    private final PlatformTransactionManager transactionManager;
    // The scheduler's worker reaches the create and retry services that use this dispatcher.
    @Lazy
    @Autowired
    private MatrixShredRunScheduler scheduler;

    /** Queues the build's start for after the current transaction commits. */
    public void dispatchAfterCommit(int matrixShredId, int workspaceId, int documentCount) {
        AfterCommit.run(() -> dispatch(matrixShredId, workspaceId, documentCount));
    }

    private void dispatch(int matrixShredId, int workspaceId, int documentCount) {
        try {
            // After the commit the finished transaction's connection is still bound: the stream's writes
            // run in a new transaction, or their row lock would make the claim below skip the build.
            new TransactionTemplate(transactionManager, new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW))
                    .executeWithoutResult(tx -> runEvents.publish(attemptStreams.streamFor(matrixShredId, workspaceId), MatrixShredSseEvent.builder()
                    .eventType(MatrixShredEventType.QUEUED)
                    .timestamp(Clock.systemUTC().instant().toString())
                    .matrixShredId(matrixShredId)
                    .documentCount(documentCount)
                    .phase(MatrixShredPhase.STARTING)
                    .percent(0)
                    .documentsDone(0)
                    .build()));
        } catch (RuntimeException e) {
            log.warn("Matrix Shred {} could not announce its queued build", matrixShredId, e);
        }
        scheduler.tryStart();
    }
}
