/*
 * Holds one build's running tallies and stamps them on every SSE event it creates. Each document
 * updates the counters through documentProcessed, documentFailed or alreadyProcessed. A finished
 * or failed document also resets the heartbeat clock, so heartbeatDue turns true only after 30
 * seconds with neither a finished document nor a heartbeat. Progress events pass through the
 * throttle, which learns the published percent only when a progress event is built.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.matrixshred.entity.MatrixShredEventType;
import com.calvitra.matrixshred.sse.MatrixShredSseEvent;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

/**
 * One analysis's accumulating build: its document and hit counts, its progress, its heartbeat
 * timing and its SSE throttling.
 */
class MatrixShredBuildState {

    /** How often a heartbeat is due while no document finishes. */
    static final Duration HEARTBEAT_INTERVAL = Duration.ofSeconds(30);

    private final int matrixShredId;

    private final int documentCount;

    private final MatrixShredProgress progress;

    private final MatrixShredProgressThrottle throttle;

    private final Clock clock;

    /**
     * Counts successes and failures together, can start above zero from the constructor, and is
     * the figure that events report.
     */
    private int documentsDone;

    /**
     * Counts only this build's calls and starts at zero.
     */
    private int documentsProcessed;

    private int totalHits;

    private Instant lastHeartbeat;

    MatrixShredBuildState(int matrixShredId, int documentCount, long paragraphsTotal,
                          int documentsDone, int totalHits,
                          MatrixShredProgressThrottle throttle, Clock clock) {

        this.matrixShredId = matrixShredId;
        this.documentCount = documentCount;
        this.progress = new MatrixShredProgress(paragraphsTotal);
        this.throttle = throttle;
        this.clock = clock;
        this.documentsDone = documentsDone;
        this.totalHits = totalHits;
        // Heartbeat timing starts at construction, so the first heartbeat is due 30 seconds after
        // it.
        this.lastHeartbeat = clock.instant();
    }

    MatrixShredProgress progress() {
        return progress;
    }

    /** Documents processed by this build, including ones found already processed. */
    int documentsProcessed() {
        return documentsProcessed;
    }

    int totalHits() {
        return totalHits;
    }

    /** A document that finished; its hits are added to the total. */
    void documentProcessed(int buildHits) {
        documentsDone++;
        documentsProcessed++;
        totalHits += buildHits;
        lastHeartbeat = clock.instant();
    }

    /** A document that failed still counts as done, but not as processed. */
    void documentFailed() {
        documentsDone++;
        lastHeartbeat = clock.instant();
    }

    /**
     * A document processed before this build took the claim: counted as processed, but not again as
     * done, and its hits are not added.
     */
    void alreadyProcessed() {
        // Its done count is taken to be already included in the documentsDone given to the
        // constructor.
        documentsProcessed++;
    }

    /** True once {@link #HEARTBEAT_INTERVAL} has passed since the last heartbeat or finished document. */
    boolean heartbeatDue() {
        // The not-before test is inclusive, so a heartbeat is already due exactly 30 seconds after
        // the last one.
        return !clock.instant().isBefore(lastHeartbeat.plus(HEARTBEAT_INTERVAL));
    }

    void heartbeatWritten() {
        lastHeartbeat = clock.instant();
    }

    boolean progressEventDue() {
        // Only asks the throttle; it is told what was sent when a progress event is built.
        return throttle.shouldPublish(progress.percent());
    }

    MatrixShredSseEvent.MatrixShredSseEventBuilder event(MatrixShredEventType type) {
        if (type == MatrixShredEventType.PROGRESS) {
            // Building a progress event records its percent with the throttle, so one should be
            // built only when it will be sent.
            throttle.published(progress.percent());
        }

        // Returns an open builder so that callers can add type-specific fields before build; the
        // hit total is not set here.
        return MatrixShredSseEvent.builder()
                .eventType(type)
                .timestamp(clock.instant().toString())
                .matrixShredId(matrixShredId)
                .documentCount(documentCount)
                .phase(progress.phase())
                .percent(progress.percent())
                .documentsDone(documentsDone);
    }
}
