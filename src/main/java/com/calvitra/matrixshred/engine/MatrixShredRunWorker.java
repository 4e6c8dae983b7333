/*
 * Runs one claimed build on a pool thread: it loads the header, documents, terms and paragraph
 * counts, then restores progress from a journalled point or an estimate. It then works through
 * every PENDING document in order, waiting for capacity, scanning with the term matcher and
 * writing either hits or a failed mark. The run method maps each outcome: lost ownership may close
 * a deleted build's stream, shutdown or interrupt requeues the attempt, and other errors mark the
 * build failed. The build state sits in an AtomicReference so failure paths can reuse whatever
 * progress existed. Heartbeats during reads and capacity waits end the attempt once ownership is
 * gone.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.matrixshred.entity.MatrixShredDocumentStatus;
import com.calvitra.matrixshred.entity.MatrixShredEventType;
import com.calvitra.matrixshred.entity.MatrixShredPhase;
import com.calvitra.matrixshred.entity.MatrixShredRunErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredOwnershipLostException;
import com.calvitra.matrixshred.exception.MatrixShredShutdownRequestedException;
import com.calvitra.matrixshred.exception.MatrixShredTransientException;
import com.calvitra.matrixshred.repository.MatrixShredBuildInputRepository;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;
import com.calvitra.matrixshred.sse.MatrixShredLatestProgress;
import com.calvitra.matrixshred.sse.MatrixShredRunEvents;
import com.calvitra.matrixshred.sse.MatrixShredSseEvent;

import java.time.Clock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Runs one Matrix Shred from its first pending document to the completed matrix: loads the build
 * inputs, scans every pending document, writes the hits the matcher found and publishes the progress.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MatrixShredRunWorker {

    private final MatrixShredBuildInputRepository inputRepository;
    private final MatrixShredRunRepository runRepository;
    private final MatrixShredDocumentWriter documentWriter;
    private final MatrixShredDocumentScanner scanner;
    private final MatrixShredRunEvents runEvents;
    private final MatrixShredCapacityGate capacityGate;
    private final MatrixShredBuildFinisher finisher;
    /**
     * Not final: setClock replaces it, and it feeds both the build state and the timestamp of
     * failure events built without state.
     */
    private Clock clock = Clock.systemUTC();

    // The scheduler starts this worker and is called back when it finishes: @Lazy breaks that circle.
    @Lazy
    @Autowired
    private MatrixShredRunScheduler scheduler;
    @Autowired
    private MatrixShredShutdownSignal shutdownSignal;
    @Autowired
    private MatrixShredLatestProgress latestProgress;

    public void run(ClaimedBuild build) {
        // Paired with buildFinished in the finally block, so the shutdown drain count stays
        // balanced on every exit path, including rethrown errors.
        shutdownSignal.buildStarted();
        // Stays null if loadInputs throws before the state is built; runFailedEvent and
        // closeStreamIfDeleted handle that null.
        var state = new AtomicReference<MatrixShredBuildState>();
        try {
            execute(build, state);
        } catch (MatrixShredOwnershipLostException e) {
            // Failed, retried or deleted elsewhere: only a deleted build needs its stream closed here.
            log.info("Matrix Shred {} attempt {} stopped: the build was failed, retried or deleted elsewhere",
                    build.matrixShredId(), build.attemptId());
            closeStreamIfDeleted(build, state.get());
        } catch (MatrixShredShutdownRequestedException e) {
            // Stopping, not failed: give it back to the queue.
            log.info("Matrix Shred {} stopped for shutdown; back to the queue", build.matrixShredId());
            requeueQuietly(build);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the pool
            // thread still sees it.
            Thread.currentThread().interrupt();
            log.info("Matrix Shred {} interrupted; back to the queue", build.matrixShredId());
            requeueQuietly(build);
        } catch (RuntimeException e) {
            log.error("Matrix Shred {} failed", build.matrixShredId(), e);
            failQuietly(build, state.get());
        } catch (StackOverflowError | OutOfMemoryError e) {
            log.error("Matrix Shred {} failed with {}", build.matrixShredId(), e.getClass().getSimpleName(), e);
            failQuietly(build, state.get());
            // Rethrown after the failure is recorded, and the finally block still runs; other
            // Error types skip the failure marking and only run the finally block.
            throw e;
        } finally {
            // The next build is started before this one is reported finished, so a shutdown drain
            // still counts this build while tryStart runs.
            startNextBuild();
            shutdownSignal.buildFinished();
        }
    }

    private void execute(ClaimedBuild build, AtomicReference<MatrixShredBuildState> stateHolder)
            throws InterruptedException {
        var inputs = loadInputs(build);
        var header = inputs.header();
        // Only readable documents have an entry, so unreadable ones add nothing; counts {1:100,
        // 2:40} give a total of 140.
        long paragraphsTotal = inputs.paragraphCountByDocumentId().values().stream()
                .mapToLong(Long::longValue).sum();
        // Documents done and total hits come from the header, so counts carry over from earlier
        // attempts of the same build.
        var state = new MatrixShredBuildState(
                build.matrixShredId(), header.documentCount(), paragraphsTotal,
                header.documentsDone(), header.totalHits(), new MatrixShredProgressThrottle(), clock);
        stateHolder.set(state);
        // One alreadyProcessed call per PROCESSED document; documents in any other status are not
        // counted by this step.
        inputs.documents().stream()
                .filter(document -> document.status() == MatrixShredDocumentStatus.PROCESSED)
                .forEach(document -> state.alreadyProcessed());

        Optional<MatrixShredLatestProgress.ProgressPoint> resumePoint = resumePoint(build, header);
        state.progress().started();
        // A resumed build restores paragraphs and phase before publishing PROGRESS; a fresh build
        // publishes BUILD_STARTED first and only then adds the paragraphs already done.
        if (resumePoint.isPresent()) {
            state.progress().paragraphsDone(paragraphsAlreadyDone(inputs));
            state.progress().resumeFrom(resumePoint.get().phase(), resumePoint.get().percent());
            publish(build, state.event(MatrixShredEventType.PROGRESS).build());
        } else {
            publish(build, state.event(MatrixShredEventType.BUILD_STARTED).build());
            state.progress().paragraphsDone(paragraphsAlreadyDone(inputs));
        }

        // Documents are visited in the order findDocuments returns them, and only PENDING ones are
        // processed.
        for (var document : inputs.documents()) {
            if (document.status() == MatrixShredDocumentStatus.PENDING) {
                processDocument(build, inputs, document, state);
            }
        }

        // If no document counts as processed, the build fails with NO_DOCUMENT_PROCESSED instead
        // of building a matrix.
        if (state.documentsProcessed() == 0) {
            finisher.fail(build, MatrixShredRunErrorCode.NO_DOCUMENT_PROCESSED,
                    state.event(MatrixShredEventType.BUILD_FAILED)
                            .errorCode(MatrixShredRunErrorCode.NO_DOCUMENT_PROCESSED)
                            .build());
            return;
        }

        state.progress().buildingMatrix();
        publish(build, state.event(MatrixShredEventType.BUILDING_MATRIX)
                .totalHits(state.totalHits())
                .build());
        state.progress().complete();
        finisher.complete(build, header.name(), header.documentCount(),
                state.event(MatrixShredEventType.BUILD_COMPLETED)
                        .totalHits(state.totalHits())
                        .build());
    }

    private BuildInputs loadInputs(ClaimedBuild build) {
        int matrixShredId = build.matrixShredId();
        // A missing header is treated as lost ownership, so run goes to closeStreamIfDeleted with
        // no state yet.
        var header = inputRepository.findHeader(matrixShredId)
                .orElseThrow(() -> new MatrixShredOwnershipLostException(matrixShredId, build.attemptId()));
        var documents = inputRepository.findDocuments(matrixShredId);
        Map<Integer, Long> paragraphCounts = new HashMap<>();
        // Paragraphs are counted once, up front, for readable documents only; later lookups use
        // getOrDefault with 0 for the rest.
        for (var document : documents) {
            if (isReadable(document)) {
                paragraphCounts.put(document.id(),
                        scanner.countParagraphs(document.nextgenDocumentId()));
            }
        }
        return new BuildInputs(header, new MatrixTermMatcher(inputRepository.findTerms(matrixShredId)),
                inputRepository.findPlacementCountByTermId(matrixShredId), documents, paragraphCounts);
    }

    /**
     * Where to resume the progress from: the last journalled point past STARTING, or else an estimate
     * from the documents already done.
     */
    private Optional<MatrixShredLatestProgress.ProgressPoint> resumePoint(
            ClaimedBuild build, MatrixShredBuildInputRepository.BuildHeader header) {
        // Phases are compared by enum ordinal, so any phase declared after STARTING counts as a
        // resume point and the declaration order matters.
        var journalled = lastJournalledProgress(build)
                .filter(point -> point.phase().ordinal() > MatrixShredPhase.STARTING.ordinal());
        // With no usable journal point but some documents done, the percent is estimated from done
        // and total; with none done the result is empty and the build starts fresh.
        if (journalled.isEmpty() && header.documentsDone() != 0) {
            return Optional.of(new MatrixShredLatestProgress.ProgressPoint(MatrixShredPhase.PROCESSING_DOCUMENTS,
                    MatrixShredProgress.estimatedPercent(header.documentsDone(), header.documentCount())));
        }
        return journalled;
    }

    /**
     * Progress must never fail a build: a failed read costs only the resume point.
     */
    private Optional<MatrixShredLatestProgress.ProgressPoint> lastJournalledProgress(ClaimedBuild build) {
        try {
            // A read error is logged and yields empty, so resumePoint falls back to the document
            // estimate.
            return latestProgress.of(build.run().runId());
        } catch (RuntimeException e) {
            log.warn("Matrix Shred {} could not read its last progress; resuming from its documents",
                    build.matrixShredId(), e);
            return Optional.empty();
        }
    }

    private static long paragraphsAlreadyDone(BuildInputs inputs) {
        // Sums the counts of every non-PENDING document; one PROCESSED with 100, one FAILED
        // without a count and one PENDING with 40 give 100.
        return inputs.documents().stream()
                .filter(document -> document.status() != MatrixShredDocumentStatus.PENDING)
                .mapToLong(document -> inputs.paragraphCountByDocumentId().getOrDefault(document.id(), 0L))
                .sum();
    }

    private void processDocument(ClaimedBuild build, BuildInputs inputs,
                                 MatrixShredBuildInputRepository.BuildDocument document,
                                 MatrixShredBuildState state) throws InterruptedException {
        // Checked on both sides of the capacity wait, because the wait can be long and shutdown
        // may begin during it.
        stopIfShuttingDown(build);
        awaitCapacity(build, state);
        stopIfShuttingDown(build);

        long countedParagraphs = inputs.paragraphCountByDocumentId().getOrDefault(document.id(), 0L);
        // Readability is checked again here, so a document readable at load time but not now
        // fails, with its counted paragraphs added as done.
        if (!isReadable(document)) {
            failDocument(build, document, countedParagraphs, state);
            return;
        }
        publish(build, documentEvent(state, MatrixShredEventType.DOC_STARTED, document).build());

        // An AtomicLong because the batch callback lambda updates it.
        var paragraphsRead = new AtomicLong();
        MatrixShredDocumentWriter.DocumentHits hits;
        try {
            var scan = scanner.scan(document.nextgenDocumentId(), document.name(), inputs.matcher(),
                    batchSize -> onBatchRead(build, document, batchSize, paragraphsRead, state));
            // The transient exception is rethrown unchanged by the first catch below, leaving
            // processDocument and execute.
            if (!scan.complete() && scan.paragraphsExpected().isEmpty()) {
                // Not even counted: retry the document rather than mark it failed.
                throw new MatrixShredTransientException(build.matrixShredId(),
                        "Could not count the paragraphs of document " + document.nextgenDocumentId());
            }
            if (!scan.complete()) {
                // A partial read must never turn into hits.
                log.warn("Matrix Shred {} read {} paragraphs of document {} but not all of them",
                        build.matrixShredId(), scan.paragraphsRead(), document.nextgenDocumentId());
                // Batches already added their own paragraphs, so only the rest is added; with 100
                // counted and 60 read, failDocument adds 40, bringing this document to 100.
                failDocument(build, document, countedParagraphs - paragraphsRead.get(), state);
                return;
            }
            hits = documentWriter.write(build.matrixShredId(), build.attemptId(), document.id(),
                    scan.hitParagraphs(), inputs.placementCountByTermId());
        } catch (MatrixShredOwnershipLostException
                 | MatrixShredShutdownRequestedException
                 | MatrixShredTransientException e) {
            throw e;
        } catch (RuntimeException e) {
            if (isTransient(e)) {
                // A database error: retry the document rather than mark it failed.
                throw new MatrixShredTransientException(build.matrixShredId(),
                        "Database error while processing document " + document.nextgenDocumentId(), e);
            }
            log.warn("Matrix Shred {} could not process document {}",
                    build.matrixShredId(), document.nextgenDocumentId(), e);
            failDocument(build, document, countedParagraphs - paragraphsRead.get(), state);
            return;
        }

        // Tops progress up to this document's counted total; with 100 counted and 95 read, 5 are
        // added, and if more were read than counted, 0.
        state.progress().paragraphsDone(Math.max(0, countedParagraphs - paragraphsRead.get()));
        state.documentProcessed(hits.buildHits());
        publish(build, documentEvent(state, MatrixShredEventType.DOC_FINISHED, document)
                .documentHits(hits.buildHits())
                .totalHits(state.totalHits())
                .build());
    }

    private void onBatchRead(ClaimedBuild build, MatrixShredBuildInputRepository.BuildDocument document,
                             int batchSize, AtomicLong paragraphsRead,
                             MatrixShredBuildState state) {
        // Throws from inside the scan callback; the first catch in processDocument passes the
        // exception on.
        stopIfShuttingDown(build);
        paragraphsRead.addAndGet(batchSize);
        state.progress().paragraphsDone(batchSize);
        // Heartbeats are written only when due; a failed ownership check throws and ends the read
        // partway through.
        if (state.heartbeatDue()) {
            heartbeat(build);
            state.heartbeatWritten();
        }
        if (state.progressEventDue()) {
            publish(build, state.event(MatrixShredEventType.PROGRESS)
                    .documentPosition(document.position())
                    .build());
        }
    }

    private void failDocument(ClaimedBuild build, MatrixShredBuildInputRepository.BuildDocument document,
                              long paragraphsLeft, MatrixShredBuildState state) {
        documentWriter.writeFailed(build.matrixShredId(), build.attemptId(), document.id());
        state.progress().paragraphsDone(Math.max(0, paragraphsLeft));
        state.documentFailed();
        publish(build, documentEvent(state, MatrixShredEventType.DOC_FAILED, document).build());
    }

    private void awaitCapacity(ClaimedBuild build, MatrixShredBuildState state) throws InterruptedException {
        // The gate receives two callbacks, one to publish WAITING_FOR_CAPACITY and one to keep
        // heartbeating; when and how often it calls them is up to the gate.
        capacityGate.awaitCapacity(
                () -> publish(build, state.event(MatrixShredEventType.WAITING_FOR_CAPACITY).build()),
                () -> heartbeatWhileWaiting(build, state));
    }

    /**
     * Keeps the heartbeat going while waiting for capacity. A heartbeat that fails for any other reason
     * than a transient database error ends the attempt.
     */
    private void heartbeatWhileWaiting(ClaimedBuild build, MatrixShredBuildState state) {
        if (!state.heartbeatDue()) {
            return;
        }
        try {
            heartbeat(build);
            state.heartbeatWritten();
        } catch (RuntimeException e) {
            // Lost ownership and any other non-database error propagate out of the gate and end
            // the wait.
            if (!isTransient(e)) {
                throw e; // Not a database hiccup: stop waiting for capacity.
            }
            // Losing one heartbeat must not fail the build; the next one ends the attempt if it is gone.
            log.warn("Matrix Shred {} could not write its heartbeat while waiting for capacity; still waiting",
                    build.matrixShredId(), e);
        }
    }

    /** A database or transaction error, which the build may retry. */
    private static boolean isTransient(RuntimeException e) {
        // Covers both jOOQ's and Spring's DataAccessException plus Spring's TransactionException;
        // every other RuntimeException is treated as non-transient.
        return e instanceof org.jooq.exception.DataAccessException
                || e instanceof org.springframework.dao.DataAccessException
                || e instanceof org.springframework.transaction.TransactionException;
    }

    private void stopIfShuttingDown(ClaimedBuild build) {
        if (shutdownSignal.stopping()) {
            throw new MatrixShredShutdownRequestedException(build.matrixShredId());
        }
    }

    private boolean isReadable(MatrixShredBuildInputRepository.BuildDocument document) {
        // A null id short-circuits before the repository call and counts as unreadable.
        return document.nextgenDocumentId() != null
                && inputRepository.isReadable(document.nextgenDocumentId());
    }

    private void heartbeat(ClaimedBuild build) {
        // A false result from the repository means this attempt no longer owns the build.
        if (!runRepository.heartbeat(build.matrixShredId(), build.attemptId())) {
            // This attempt no longer owns the build: end it.
            throw new MatrixShredOwnershipLostException(build.matrixShredId(), build.attemptId());
        }
    }

    private void publish(ClaimedBuild build, MatrixShredSseEvent event) {
        runEvents.publish(build.run(), event);
    }

    private static MatrixShredSseEvent.MatrixShredSseEventBuilder documentEvent(
            MatrixShredBuildState state, MatrixShredEventType type,
            MatrixShredBuildInputRepository.BuildDocument document) {
        // Adds the document position and name to the state's event builder; callers may still add
        // fields before build().
        return state.event(type).documentPosition(document.position()).documentName(document.name());
    }

    /**
     * A Matrix Shred deleted during the build stops as an ownership loss: publish the failure so its
     * progress stream is closed. A build that still exists is left to its current owner.
     */
    private void closeStreamIfDeleted(ClaimedBuild build, MatrixShredBuildState state) {
        try {
            // A build that still exists belongs to another attempt, so its stream is left to that
            // owner.
            if (runRepository.exists(build.matrixShredId())) {
                return;
            }
            runEvents.publish(build.run(), runFailedEvent(build, state));
            log.info("Matrix Shred {} was deleted with its owner during the build; closed its progress stream",
                    build.matrixShredId());
        } catch (RuntimeException e) {
            log.warn("Matrix Shred {} progress stream could not be closed; the reaper will close it",
                    build.matrixShredId(), e);
        }
    }

    /** The failure event; built from scratch when the build stopped before its state existed. */
    private MatrixShredSseEvent runFailedEvent(ClaimedBuild build, MatrixShredBuildState state) {
        // Without state, the event is built by hand with phase STARTING and the clock's instant in
        // ISO-8601 form.
        return state == null
                ? MatrixShredSseEvent.builder()
                        .eventType(MatrixShredEventType.BUILD_FAILED)
                        .timestamp(clock.instant().toString())
                        .matrixShredId(build.matrixShredId())
                        .phase(MatrixShredPhase.STARTING)
                        .errorCode(MatrixShredRunErrorCode.RUN_FAILED)
                        .build()
                : state.event(MatrixShredEventType.BUILD_FAILED)
                        .errorCode(MatrixShredRunErrorCode.RUN_FAILED)
                        .build();
    }

    /**
     * Marks the build failed without letting another error escape; if that fails too, the reaper
     * fails the run as stalled.
     */
    private void failQuietly(ClaimedBuild build, MatrixShredBuildState state) {
        var failed = runFailedEvent(build, state);
        try {
            finisher.fail(build, MatrixShredRunErrorCode.RUN_FAILED, failed);
        } catch (MatrixShredOwnershipLostException e) {
            closeStreamIfDeleted(build, state);
        } catch (RuntimeException e) {
            log.error("Matrix Shred {} could not be marked failed; the reaper will fail it as stalled",
                    build.matrixShredId(), e);
        }
    }

    /** Returns the attempt to the queue without letting an error escape. */
    private void requeueQuietly(ClaimedBuild build) {
        try {
            runRepository.requeue(build.matrixShredId(), build.attemptId());
        } catch (RuntimeException e) {
            log.error("Matrix Shred {} could not go back to the queue; the reaper will fail it as stalled",
                    build.matrixShredId(), e);
        }
    }

    void setClock(Clock clock) {
        // Package-private; takes effect only for builds started after the call, since each state
        // captures the clock when it is created.
        this.clock = clock;
    }

    /**
     * Starts the next queued build; a failure is logged and left to the reaper.
     */
    private void startNextBuild() {
        try {
            // Resolved through the lazy proxy on this first call; tryStart may itself claim and
            // submit several builds.
            scheduler.tryStart();
        } catch (RuntimeException e) {
            log.error("Could not start the next Matrix Shred build; the reaper will", e);
        }
    }

    /**
     * The paragraph map holds entries for readable documents only; the placement counts go to the
     * document writer unchanged.
     */
    private record BuildInputs(MatrixShredBuildInputRepository.BuildHeader header,
                               MatrixTermMatcher matcher, Map<Integer, Integer> placementCountByTermId,
                               List<MatrixShredBuildInputRepository.BuildDocument> documents,
                               Map<Integer, Long> paragraphCountByDocumentId) {
    }

}
