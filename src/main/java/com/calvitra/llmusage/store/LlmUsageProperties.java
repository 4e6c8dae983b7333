/*
 * Binds the settings under vt.llm.usage and validates them, so every count is at least 1 and every
 * duration is non-null with the stated minimum. The write settings govern the event queue and its
 * flushes. The purge settings cover batch size, the run cap and the lock and statement timeouts.
 * The nested report block holds report display options.
 */
package com.calvitra.llmusage.store;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.time.Duration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.time.DurationMin;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

/**
 * Tuning for usage event storage: the queue, its write worker, and the retention purge.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Configuration
@ConfigurationProperties("vt.llm.usage")
@Validated
public class LlmUsageProperties {

  /** Events older than this many days are purged. */
  @Min(1)
  private int retentionDays = 90;

  /**
   * Number of events the queue may hold.
   */
  @Min(1)
  private int queueCapacity = 10_000;

  /**
   * Number of events written per batch.
   */
  @Min(1)
  private int writeBatchSize = 200;

  /** Total write attempts per flush. */
  @Min(1)
  private int writeAttempts = 3;

  /** Per-attempt statement ceiling. */
  @NotNull
  @DurationMin(millis = 1)
  private Duration writeTimeout = Duration.ofSeconds(10);

  /** Backoff between write attempts. */
  @NotNull
  @DurationMin(millis = 0)
  private Duration writeRetryBackoff = Duration.ofMillis(500);

  /** How long shutdown waits for the queue to drain. */
  @NotNull
  @DurationMin(millis = 1)
  private Duration shutdownDrainTimeout = Duration.ofSeconds(10);

  /**
   * Rows deleted per purge batch; together with purgeMaxBatchesPerRun, the defaults allow at most
   * 5,000 × 50 = 250,000 rows per run.
   */
  @Min(1)
  private int purgeBatchSize = 5_000;

  /** Upper bound on purge batches in one run. */
  @Min(1)
  private int purgeMaxBatchesPerRun = 50;

  /** Lock wait ceiling for a purge batch. */
  @NotNull
  @DurationMin(millis = 1)
  private Duration purgeLockTimeout = Duration.ofSeconds(5);

  /** Per-batch execution ceiling for the purge. */
  @NotNull
  @DurationMin(millis = 1)
  private Duration purgeStatementTimeout = Duration.ofSeconds(60);

  @NotNull
  @Valid
  private Report report = new Report();

  /**
   * Bound from the vt.llm.usage.report prefix.
   */
  @Getter
  @Setter
  @ToString
  @EqualsAndHashCode
  public static class Report {

    /** Whether the usage report shows per-user details. Off by default. */
    private boolean showDetails = false;
  }
}
