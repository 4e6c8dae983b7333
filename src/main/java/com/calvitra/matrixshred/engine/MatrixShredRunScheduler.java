/*
 * Claims queued builds one at a time and hands each to the named executor, looping until a claim
 * yields nothing, a claim throws, or the executor rejects the task. Each claim and the creation of
 * its attempt stream run together in a fresh transaction that commits before the build reaches the
 * pool thread. The configured maximum of concurrent builds is passed to claimNext on every claim.
 * The worker calls tryStart again when each build ends, so finishing one build pulls in the next.
 * While the shutdown signal reports stopping, nothing is claimed.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.matrixshred.config.MatrixShredProperties;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Keeps the engine working: claims queued Matrix Shred builds and hands them to the executor, until
 * there is no free slot or no job left. The worker calls it again whenever a build finishes.
 */
@Slf4j
@Component
public class MatrixShredRunScheduler {

    private final MatrixShredRunRepository runRepository;
    private final MatrixShredAttemptStreams attemptStreams;
    private final MatrixShredProperties properties;
    private final TransactionTemplate newTransaction;
    private final Executor executor;
    private final MatrixShredRunWorker worker;
    private final MatrixShredShutdownSignal shutdownSignal;

    @SuppressWarnings("java:S107") // constructor collaborators
    public MatrixShredRunScheduler(
            MatrixShredRunRepository runRepository,
            MatrixShredAttemptStreams attemptStreams,
            MatrixShredProperties properties,
            PlatformTransactionManager transactionManager,
            @Qualifier("matrixShredExecutor") Executor executor,
            @Lazy MatrixShredRunWorker worker,
            MatrixShredShutdownSignal shutdownSignal) {
        this.runRepository = runRepository;
        this.attemptStreams = attemptStreams;
        this.properties = properties;
        // REQUIRES_NEW suspends any transaction the caller holds and commits the claim on its own,
        // so the claimed row is committed before the worker reads it on another thread, whatever
        // the caller later does.
        this.newTransaction = new TransactionTemplate(transactionManager);
        this.newTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.executor = executor;
        // @Lazy: the worker calls tryStart() when it finishes, and must not become a constructor cycle.
        this.worker = worker;
        this.shutdownSignal = shutdownSignal;
    }

    /**
     * Starts as many queued builds as there are free slots. Does nothing during shutdown.
     */
    public void tryStart() {
        // Stopping is checked once, before the loop; the worker checks again before each document.
        if (shutdownSignal.stopping()) {
            return;
        }
        boolean started;
        // Each true means one more build went to the pool; the first false ends the loop, whether
        // nothing was claimable, the claim threw, or the executor rejected the task.
        do {
            started = startNext();
        } while (started);
    }

    /**
     * Claims the next build and its stream in one new transaction; the build itself runs in the pool.
     * Returns {@code false} when no build was started.
     */
    private boolean startNext() {
        ClaimedBuild build;
        try {
            // The claim and streamFor share one transaction, so a stream failure rolls back the
            // claim too; an empty claim becomes null, which execute returns.
            build = newTransaction.execute(transaction -> runRepository
                    .claimNext(properties.getMaxConcurrentBuilds())
                    .map(claim -> new ClaimedBuild(claim, attemptStreams.streamFor(claim)))
                    .orElse(null));
        } catch (RuntimeException e) {
            // Swallowed and reported as false so tryStart ends normally; the worker calls tryStart
            // from a finally block.
            log.error("Could not claim the next Matrix Shred build; the reaper will try again", e);
            return false;
        }
        if (build == null) {
            return false;
        }
        try {
            // The lambda captures the claimed build; worker.run runs on a pool thread, after the
            // claim transaction has committed.
            executor.execute(() -> worker.run(build));
            return true;
        } catch (RejectedExecutionException e) {
            // Give the claimed attempt back to the queue right away.
            log.warn("Matrix Shred {} could not be submitted; back to the queue", build.matrixShredId(), e);
            // The requeue runs in its own new transaction and its exceptions are not caught here,
            // so they leave tryStart; the worker's startNextBuild logs them.
            newTransaction.executeWithoutResult(transaction ->
                    runRepository.requeue(build.matrixShredId(), build.attemptId()));
            return false;
        }
    }
}
