/*
 * Deletes usage events older than the retention period on a fixed schedule, in bounded batches,
 * each in its own transaction. The scheduled method computes the cutoff and runs the batch loop. A
 * run stops when a batch comes back short, when the per-run batch limit is reached, or when
 * another instance holds the purge lock. Deleted rows are counted in a metric. Failures are logged
 * and counted, and the next trigger tries again.
 */
package com.calvitra.llmusage.store;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.OptionalInt;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Service
public class LlmUsageRetentionService {

    static final String PURGED = "llm.usage.events.purged";
    static final String PURGE_FAILED = "llm.usage.purge.failed";

    private final LlmUsageEventRepository repository;
    private final TransactionOperations transactions;
    private final LlmUsageProperties properties;
    private final Clock clock;
    private final Counter purged;
    private final Counter purgeFailures;

    @Autowired
    public LlmUsageRetentionService(
            LlmUsageEventRepository repository,
            PlatformTransactionManager transactionManager,
            LlmUsageProperties properties,
            MeterRegistry meterRegistry) {
        // The public constructor uses the UTC system clock; the package constructor lets a fixed
        // clock be supplied.
        this(repository, new TransactionTemplate(transactionManager), properties, meterRegistry, Clock.systemUTC());
    }

    LlmUsageRetentionService(
            LlmUsageEventRepository repository,
            TransactionOperations transactions,
            LlmUsageProperties properties,
            MeterRegistry meterRegistry,
            Clock clock) {
        this.repository = repository;
        this.transactions = transactions;
        this.properties = properties;
        this.clock = clock;
        this.purged = meterRegistry.counter(PURGED);
        this.purgeFailures = meterRegistry.counter(PURGE_FAILED);
    }

    /**
     * With a fixed delay, the next run is timed from the end of the previous one. By default runs
     * are an hour apart and the first starts ten minutes after startup.
     */
    @Scheduled(
            fixedDelayString = "${vt.llm.usage.purge-interval:PT1H}",
            initialDelayString = "${vt.llm.usage.purge-initial-delay:PT10M}")
    public void purgeExpiredEvents() {
        try {
            LlmUsagePurgeResult result = purgeOlderThan(retentionCutoff());
            if (result.deleted() > 0) {
                // Only the count and the retention period are logged.
                log.info(
                        "LLM usage purge removed {} events older than {} days",
                        result.deleted(),
                        properties.getRetentionDays());
            }
            if (result.yieldedToAnotherPurge()) {
                log.debug("LLM usage purge left the rest to another instance that holds the purge lock");
            }
        } catch (RuntimeException failure) {
            // next trigger retries; never kill the scheduler thread for a transient failure
            purgeFailures.increment();
            log.warn("LLM usage purge did not finish: {}", failure.getMessage());
        }
    }

    public Instant retentionCutoff() {
        // Example: with 90 days, the cutoff is exactly 90 × 24 hours before the clock's current
        // instant.
        return clock.instant().minus(Duration.ofDays(properties.getRetentionDays()));
    }

    public LlmUsagePurgeResult purgeOlderThan(Instant cutoff) {
        long deleted = 0;
        // The batch limit bounds one run. Example: a batch size of 1000 and 10 batches delete at
        // most 10,000 rows; the rest wait for the next run.
        for (int batch = 0; batch < properties.getPurgeMaxBatchesPerRun(); batch++) {
            OptionalInt removed = transactions.execute(status -> repository
                    .deleteExpiredBatchUnlessAnotherPurgeHoldsTheLock(
                            cutoff,
                            properties.getPurgeBatchSize(),
                            properties.getPurgeLockTimeout(),
                            properties.getPurgeStatementTimeout()));
            // No result: another purge holds the lock, so this run yields to it.
            if (removed == null || removed.isEmpty()) {
                return new LlmUsagePurgeResult(deleted, true);
            }
            deleted += removed.getAsInt();
            purged.increment(removed.getAsInt());
            // A short batch means the backlog is drained.
            if (removed.getAsInt() < properties.getPurgeBatchSize()) {
                break;
            }
        }
        return new LlmUsagePurgeResult(deleted, false);
    }
}
