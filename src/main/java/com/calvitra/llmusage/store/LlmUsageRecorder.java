/*
 * Takes usage events from any thread into a bounded queue and stores them in batches on one daemon
 * writer thread, each batch in its own transaction. Transient write failures are retried with a
 * growing pause. Failures tied to row content split the batch so only the refused rows are lost.
 * Every accepted event ends in exactly one counter: recorded, duplicate, failed or dropped at
 * shutdown. The writer and the stopping thread share the in-flight batch, the queue and the
 * outstanding count, and the claims lock orders their hand-over.
 */
package com.calvitra.llmusage.store;

import com.calvitra.llmusage.LlmUsageEvent;
import com.calvitra.llmusage.LlmUsageEventSink;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.jooq.exception.DataAccessException;
import org.jooq.exception.SQLStateClass;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.NonTransientDataAccessException;
import org.springframework.dao.NonTransientDataAccessResourceException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Component
public class LlmUsageRecorder implements LlmUsageEventSink {

    /**
     * RECORDED is reused below as the name of three counters that differ only in their reason tag:
     * queue full, stopped and shutdown timeout.
     */
    static final String RECORDED = "llm.usage.events.recorded";
    static final String DUPLICATE = "llm.usage.events.duplicate";
    static final String REJECTED = "llm.usage.events.rejected";
    static final String FAILED = "llm.usage.events.failed";
    static final String QUEUED = "llm.usage.events.queued";
    static final String REASON_TAG = "reason";
    static final String QUEUE_FULL = "queue-full";
    static final String STOPPED = "stopped";
    static final String SHUTDOWN_TIMEOUT = "shutdown-timeout";
    static final String WRITE_FAILED = "write-failed";

    /**
     * The writer polls with this timeout instead of blocking, so with an empty queue it sees a
     * cleared running flag within about a quarter second.
     */
    private static final long POLL_MILLIS = 250L;
    // Connection problems and serialization failures stay retryable. Anything a repeat attempt
    // cannot fix is decided per row, below: the batch is split so only the refused rows are lost.
    private static final String DATA_EXCEPTION_CLASS = "22";
    /**
     * The first two characters of an SQL state give its class; isRowLevel matches raw SQLException
     * states by these prefixes.
     */
    private static final String INTEGRITY_VIOLATION_CLASS = "23";
    /**
     * The same two classes as seen through jOOQ's own exception type.
     */
    private static final Set<SQLStateClass> ROW_LEVEL_SQL_STATES =
            EnumSet.of(SQLStateClass.C22_DATA_EXCEPTION, SQLStateClass.C23_INTEGRITY_CONSTRAINT_VIOLATION);
    /**
     * Loss warnings are logged at most once per minute, so a flood of refusals cannot flood the
     * log; the counters still count every event.
     */
    private static final long LOSS_WARNING_INTERVAL_MILLIS = 60_000L;

    private final LlmUsageEventStore store;
    private final TransactionOperations transactions;
    private final LlmUsageProperties properties;
    /**
     * Bounded by the configured capacity: when it is full, record refuses the event instead of
     * blocking the caller.
     */
    private final BlockingQueue<LlmUsageEvent> queue;

    private final Counter recorded;
    private final Counter duplicates;
    private final Counter rejectedQueueFull;
    private final Counter rejectedStopped;
    private final Counter droppedAtShutdown;
    private final Counter failedWrites;
    // Events accepted but not yet stored or counted as lost, including those in a batch the writer
    // holds: an empty queue is not an empty recorder while the writer stalls in a retry backoff.
    private final AtomicLong outstanding = new AtomicLong();
    /**
     * The batch the writer holds, so termination can abandon it. Cleared by write's finally block.
     */
    private final AtomicReference<PendingBatch> inFlight = new AtomicReference<>();
    // Guards claiming a batch against termination: once terminated, no new batch is claimed.
    private final Object claims = new Object();
    /**
     * Read and written only while holding claims, which is why it need not be volatile.
     */
    private boolean terminated;
    private final AtomicLong lastLossWarning = new AtomicLong();

    /**
     * Read on every caller's thread without a lock; cleared first on stop or when the writer dies.
     */
    private volatile boolean accepting = true;
    private volatile boolean running;
    /**
     * Guarded by this object's monitor: start sets it and stop reads it, each while holding that
     * monitor.
     */
    private Thread writer;

    @Autowired
    public LlmUsageRecorder(
            LlmUsageEventStore store,
            PlatformTransactionManager transactionManager,
            LlmUsageProperties properties,
            MeterRegistry meterRegistry) {
        this(store, independentTransactions(transactionManager, properties), properties, meterRegistry);
    }

    LlmUsageRecorder(
            LlmUsageEventStore store,
            TransactionOperations transactions,
            LlmUsageProperties properties,
            MeterRegistry meterRegistry) {
        this.store = store;
        this.transactions = transactions;
        this.properties = properties;
        // ArrayBlockingQueue needs a capacity of at least one, so a zero or negative setting fails
        // construction.
        this.queue = new ArrayBlockingQueue<>(properties.getQueueCapacity());
        this.recorded = meterRegistry.counter(RECORDED);
        this.duplicates = meterRegistry.counter(DUPLICATE);
        this.rejectedQueueFull = meterRegistry.counter(REJECTED, REASON_TAG, QUEUE_FULL);
        this.rejectedStopped = meterRegistry.counter(REJECTED, REASON_TAG, STOPPED);
        this.droppedAtShutdown = meterRegistry.counter(REJECTED, REASON_TAG, SHUTDOWN_TIMEOUT);
        this.failedWrites = meterRegistry.counter(FAILED, REASON_TAG, WRITE_FAILED);
        // The gauge shows only queued events; a batch the writer already claimed is no longer in
        // the queue but is still in outstanding.
        Gauge.builder(QUEUED, queue, Collection::size).register(meterRegistry);
    }

    private static TransactionOperations independentTransactions(
            PlatformTransactionManager transactionManager,
            LlmUsageProperties properties) {
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        // Each write runs in its own transaction, independent of any transaction already open.
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        // The transaction timeout follows the write timeout, at least one second.
        template.setTimeout(Math.toIntExact(Math.max(1L, properties.getWriteTimeout().toSeconds())));
        return template;
    }

    @Override
    public void record(LlmUsageEvent event) {
        // A null event is dropped without being counted anywhere.
        if (event == null) {
            return;
        }
        if (!accepting) {
            rejectedStopped.increment();
            warnOfLoss("the recorder has stopped");
            return;
        }
        // Counted before the offer, so a writer that takes and settles the event at once cannot
        // push outstanding below zero, and awaitIdle never sees zero while the event waits.
        outstanding.incrementAndGet();
        if (!queue.offer(event)) {
            outstanding.decrementAndGet();
            rejectedQueueFull.increment();
            warnOfLoss("the writer queue is full");
            return;
        }
        // Shutdown flips the flag and then empties the queue. A hand-off that slipped past the
        // check above may land after that sweep; take it back out.
        if (!accepting && queue.remove(event)) {
            outstanding.decrementAndGet();
            rejectedStopped.increment();
            warnOfLoss("the recorder has stopped");
        }
    }

    @PostConstruct
    public synchronized void start() {
        // Repeated calls do nothing. running is set before the thread starts so the drain loop
        // does not exit on its first check.
        if (running) {
            return;
        }
        running = true;
        writer = new Thread(this::drain, "llm-usage-writer");
        // Daemon, so it never holds the JVM open; the orderly drain happens only through stop.
        writer.setDaemon(true);
        writer.start();
    }

    @PreDestroy
    public void stop() {
        Thread drainingWriter;
        synchronized (this) {
            // Refusing first means the queue can only shrink while the writer drains it; clearing
            // running lets the writer exit once the queue is empty.
            accepting = false;
            running = false;
            drainingWriter = writer;
        }
        if (drainingWriter != null) {
            // Let the writer drain the queue within the shutdown timeout.
            joinQuietly(drainingWriter, properties.getShutdownDrainTimeout());
            if (drainingWriter.isAlive()) {
                // Still running after the timeout: interrupt it and wait briefly.
                drainingWriter.interrupt();
                joinQuietly(drainingWriter, Duration.ofSeconds(1));
            }
        }
        // Whatever is still in flight or queued is counted as lost.
        countShutdownLoss(terminate());
    }

    /**
     * Runs under claims, so after it the writer can claim no new batch. Example: an in-flight
     * batch of 50 with 20 events already settled gives 30, plus 7 still queued gives 37 lost. The
     * in-flight batch's outstanding share is removed by write's finally block, not here.
     */
    private int terminate() {
        synchronized (claims) {
            terminated = true;
            PendingBatch stuck = inFlight.get();
            int lost = stuck == null ? 0 : stuck.abandon();
            List<LlmUsageEvent> queued = new ArrayList<>();
            queue.drainTo(queued);
            outstanding.addAndGet(-queued.size());
            return lost + queued.size();
        }
    }

    // Test hooks: wait until the recorder refuses events, or until nothing is outstanding.
    // A false result means the timeout passed first.
    boolean awaitRefusing(Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (accepting) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            TimeUnit.MILLISECONDS.sleep(10);
        }
        return true;
    }

    boolean awaitIdle(Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        // outstanding covers the in-flight batch until write's finally block, so this also waits
        // out a retry pause.
        while (outstanding.get() > 0) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            TimeUnit.MILLISECONDS.sleep(10);
        }
        return true;
    }

    private void drain() {
        try {
            // After stop clears running, the loop goes on until the queue is empty, which is the
            // shutdown drain.
            while (running || !queue.isEmpty()) {
                LlmUsageEvent first = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (first == null) {
                    continue;
                }
                PendingBatch batch = claimBatchStartingWith(first);
                if (batch == null) {
                    // Termination ran between the poll and the claim: the claimed events were
                    // counted as lost and the rest of the queue by termination.
                    return;
                }
                // write always clears inFlight and releases the batch from outstanding, whatever
                // the outcome.
                write(batch);
            }
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored and the thread ends; anything left is counted by
            // stop's terminate.
            Thread.currentThread().interrupt();
        } catch (VirtualMachineError fatal) {
            // Nothing reads the queue after this thread dies. Stop accepting first, then empty
            // the queue — a hand-off must be refused or lost, never left behind — and account
            // for every event in either fate.
            refuseEventsAfterTheWriterDied(fatal);
            throw fatal;
        }
    }

    private void refuseEventsAfterTheWriterDied(VirtualMachineError fatal) {
        // accepting is cleared before the queue is emptied, so record's second check catches any
        // hand-off that lands after the sweep.
        accepting = false;
        running = false;
        List<LlmUsageEvent> queued = new ArrayList<>();
        synchronized (claims) {
            terminated = true;
            queue.drainTo(queued);
            outstanding.addAndGet(-queued.size());
        }
        // Counted as failed writes, not as shutdown loss. The batch that was in flight was already
        // abandoned and counted by write before the error reached here.
        failedWrites.increment(queued.size());
        log.error(
                "The LLM usage writer stopped; {} queued events were not stored and new events are refused",
                queued.size(),
                fatal);
    }

    /**
     * Example: with a batch size of 100, the first event plus up to 99 more are drained. If
     * termination already ran, no write follows, so outstanding is reduced and the loss is counted
     * here, after the lock is released.
     */
    private PendingBatch claimBatchStartingWith(LlmUsageEvent first) {
        int lostAfterShutdown;
        synchronized (claims) {
            List<LlmUsageEvent> events = new ArrayList<>(properties.getWriteBatchSize());
            events.add(first);
            queue.drainTo(events, properties.getWriteBatchSize() - 1);
            if (!terminated) {
                PendingBatch batch = new PendingBatch(events);
                inFlight.set(batch);
                return batch;
            }
            outstanding.addAndGet(-events.size());
            lostAfterShutdown = events.size();
        }
        countShutdownLoss(lostAfterShutdown);
        return null;
    }

    private void write(PendingBatch batch) throws InterruptedException {
        try {
            writeWithRetries(batch);
        } catch (RuntimeException | Error unexpected) {
            // writeWithRetries settles every failure it can classify and counts the loss itself.
            // A failure escaping it must still abandon the batch so its events are counted.
            failedWrites.increment(batch.abandon());
            log.warn(
                    "{} LLM usage events were skipped after an unexpected failure: {}",
                    batch.events().size(),
                    unexpected.toString());
            if (unexpected instanceof VirtualMachineError fatal) {
                // A VirtualMachineError may leave the JVM in no state to run the next batch.
                throw fatal;
            }
        } finally {
            // compareAndSet clears the slot only if it still holds this batch.
            inFlight.compareAndSet(batch, null);
            // Each batch leaves outstanding exactly once, by its full size, however its events
            // were settled.
            outstanding.addAndGet(-batch.events().size());
        }
    }

    private void writeWithRetries(PendingBatch batch) throws InterruptedException {
        int attempt = 1;
        // Stops retrying once the batch is abandoned, since nothing it stores from then on would
        // be counted.
        while (!batch.isAbandoned()) {
            try {
                insert(batch.events(), batch);
                return;
            } catch (RuntimeException writeFailure) {
                if (isRowLevel(writeFailure)) {
                    // No attempt will change this answer: one refused row must not take its
                    // batch-mates with it.
                    log.warn(
                            "{} LLM usage events were refused together; storing them one by one: {}",
                            batch.events().size(),
                            writeFailure.getMessage());
                    writeOneByOne(batch);
                    return;
                }
                // Example: with 3 attempts and a 200 ms backoff, the writer pauses 200 ms, then
                // 400 ms, and on the third failure abandons the batch.
                if (attempt >= properties.getWriteAttempts()) {
                    // No insert settled any event, so abandon returns the whole batch size, or 0
                    // if termination abandoned it first.
                    failedWrites.increment(batch.abandon());
                    log.warn(
                            "{} LLM usage events were not stored after {} attempts: {}",
                            batch.events().size(),
                            attempt,
                            writeFailure.getMessage());
                    return;
                }
                backOff(batch, attempt);
                attempt++;
            }
        }
    }

    /**
     * True when no repeat attempt can store this exact batch, because the refusal is about a row's
     * content rather than the database's availability: constraint violations, and data errors such
     * as a value that does not fit its column. Anything else — an unreachable database, a dropped
     * connection, a serialization conflict — stays on the retry path.
     */
    static boolean isRowLevel(Throwable failure) {
        // Walks the whole cause chain, because the row-level exception may be wrapped by other
        // layers of exceptions.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof DataIntegrityViolationException) {
                return true;
            }
            // Resource failures are non-transient in Spring's hierarchy but are not about a row,
            // so they are kept on the retry path.
            if (cause instanceof NonTransientDataAccessException
                    && !(cause instanceof NonTransientDataAccessResourceException)) {
                return true;
            }
            if (cause instanceof DataAccessException jooqFailure
                    && ROW_LEVEL_SQL_STATES.contains(jooqFailure.sqlStateClass())) {
                return true;
            }
            // A raw SQLException carries the SQL state directly.
            if (cause instanceof SQLException sqlFailure
                    && sqlFailure.getSQLState() != null
                    && (sqlFailure.getSQLState().startsWith(DATA_EXCEPTION_CLASS)
                    || sqlFailure.getSQLState().startsWith(INTEGRITY_VIOLATION_CLASS))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each event gets its own transaction and is counted by insert. A refused row is settled and
     * counted as failed. The first failure that is not row-level abandons the rest. Example: in a
     * batch of 5 where event 3 breaks a constraint, events 1, 2, 4 and 5 are stored and 1 is
     * counted as failed.
     */
    private void writeOneByOne(PendingBatch batch) {
        for (LlmUsageEvent event : batch.events()) {
            if (batch.isAbandoned()) {
                return;
            }
            try {
                insert(List.of(event), batch);
            } catch (RuntimeException writeFailure) {
                if (!isRowLevel(writeFailure)) {
                    // The failure is not about this row: trying the rest would only repeat it
                    // once per remaining event.
                    int lost = batch.abandon();
                    failedWrites.increment(lost);
                    log.warn("{} LLM usage events were not stored: {}", lost, writeFailure.getMessage());
                    return;
                }
                // false means the batch was abandoned meanwhile, and abandon already counted this
                // event.
                if (batch.settle(List.of(event))) {
                    failedWrites.increment();
                    log.warn(
                            "LLM usage event {} was not stored: {}",
                            event.eventId(),
                            writeFailure.getMessage());
                }
            }
        }
    }

    /**
     * Duplicates are whatever the store did not insert. Example: 10 events with 8 inserted count 8
     * recorded and 2 duplicates. A null result counts as 0, so all of the events count as
     * duplicates. Counting only after a successful settle keeps an event from being counted both
     * as stored and as lost.
     */
    private void insert(List<LlmUsageEvent> events, PendingBatch batch) {
        Integer inserted = transactions.execute(
                status -> store.insertIgnoringDuplicates(events, properties.getWriteTimeout()));
        int stored = inserted == null ? 0 : inserted;
        if (batch.settle(events)) {
            recorded.increment(stored);
            duplicates.increment((double) events.size() - stored);
        }
    }

    private void backOff(PendingBatch batch, int attempt) throws InterruptedException {
        try {
            // The pause grows linearly: the configured backoff times the attempt number.
            TimeUnit.MILLISECONDS.sleep(properties.getWriteRetryBackoff().toMillis() * attempt);
        } catch (InterruptedException interrupted) {
            // Interrupted during shutdown: the batch is abandoned and its unsettled events are
            // counted as lost.
            countShutdownLoss(batch.abandon());
            throw interrupted;
        }
    }

    private void countShutdownLoss(int lost) {
        if (lost > 0) {
            droppedAtShutdown.increment(lost);
            log.warn("{} LLM usage events were not stored before shutdown", lost);
        }
    }

    private void warnOfLoss(String reason) {
        // lastLossWarning starts at zero, so the first loss always logs. The compareAndSet lets
        // only one of several racing threads log in each interval.
        long now = System.currentTimeMillis();
        long last = lastLossWarning.get();
        if (now - last >= LOSS_WARNING_INTERVAL_MILLIS && lastLossWarning.compareAndSet(last, now)) {
            log.warn("LLM usage events are being dropped because {}; see the {} metric", reason, REJECTED);
        }
    }

    private static void joinQuietly(Thread thread, Duration timeout) {
        try {
            // Thread.join(0) waits forever; a zero timeout must not remove the bound on how long
            // shutdown waits.
            thread.join(Math.max(1L, timeout.toMillis()));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Tracks which events of a batch still need counting, so that each event is counted once: by
     * settle as recorded, duplicate or failed, or by abandon as lost. Its methods are synchronized
     * because the writer settles while the stopping thread may abandon.
     */
    private static final class PendingBatch {

        private final List<LlmUsageEvent> events;
        private final Set<UUID> unsettled = new HashSet<>();
        private boolean abandoned;

        PendingBatch(List<LlmUsageEvent> events) {
            // Unsettled events are tracked by eventId, so events sharing an id occupy one entry.
            this.events = List.copyOf(events);
            events.forEach(event -> unsettled.add(event.eventId()));
        }

        List<LlmUsageEvent> events() {
            return events;
        }

        // True unless the batch was abandoned; only then may the caller count the settled events.
        synchronized boolean settle(List<LlmUsageEvent> settled) {
            if (abandoned) {
                return false;
            }
            settled.forEach(event -> unsettled.remove(event.eventId()));
            return true;
        }

        // From here on nothing in this batch is counted; returns how many events were never
        // settled, or 0 if the batch was already abandoned.
        synchronized int abandon() {
            if (abandoned) {
                return 0;
            }
            abandoned = true;
            return unsettled.size();
        }

        synchronized boolean isAbandoned() {
            return abandoned;
        }
    }
}
