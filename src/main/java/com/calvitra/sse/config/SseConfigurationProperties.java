/*
 * Binds the "sse." settings to typed fields with defaults, and bean validation checks each field's
 * lower bound. After binding, validateConfiguration checks the rules that link fields together, so
 * a bad combination stops startup with an IllegalArgumentException instead of failing at runtime.
 */
package com.calvitra.sse.config;

import jakarta.annotation.PostConstruct;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

/**
 * Configuration properties for SSE (Server-Sent Events) functionality. Interval and timeout
 * settings are in milliseconds.
 */
@Configuration
@ConfigurationProperties(prefix = "sse")
@Data
@Validated
public class SseConfigurationProperties {

  /** Timeout for SSE emitters in milliseconds. Default: 1 hour (3600000ms) */
  @NotNull
  @Min(10000)
  private Long emitterTimeout = 3600000L;

  /**
   * Interval for sending heartbeat events to keep connections alive in milliseconds. Default: 30
   * seconds (30000ms) Must be less than emitterTimeout.
   */
  @NotNull
  @Min(5000)
  private Long heartbeatInterval = 30000L;

  /**
   * Interval for polling the database for new events in milliseconds. Default: 5 seconds (5000ms)
   */
  @NotNull
  @Min(1000)
  private Long pollerInterval = 5000L;

  /** Poller reconnect interval in milliseconds. */
  @NotNull
  @Min(1000)
  private Long pollerReconnectInterval = 10000L;

  /** Maximum rows read in one poll. */
  @NotNull
  @Min(1)
  private Integer pollerBatchSize = 100;

  /**
   * Interval for cleanup runs in milliseconds. Default: 60 seconds (60000ms)
   */
  @NotNull
  @Min(1000)
  private Long cleanupInterval = 60000L;

  /** Default page size */
  @NotNull
  @Min(1)
  private Integer pageSize = 100;

  /**
   * Minimum 1024, default 1048576.
   */
  @NotNull
  @Min(1024)
  private Integer maxEventBytes = 1048576;

  @NotNull
  @Min(1)
  private Integer maxSubscriptionsPerInstance = 256;

  @NotNull
  @Min(1)
  private Integer transientQueueEvents = 256;

  @NotNull
  @Min(1024)
  private Integer transientQueueBytes = 2097152;

  /**
   * Given in seconds, unlike the millisecond fields above, and converted to milliseconds in
   * validateConfiguration.
   */
  @NotNull
  @Min(10)
  private Integer subscriptionLeaseSeconds = 60;

  @NotNull
  @Min(1)
  private Integer retentionBatchSize = 100;

  @NotNull
  @Min(1)
  private Integer dispatchThreads = 8;

  @NotNull
  @Min(1)
  private Integer activationGraceSeconds = 30;

  @NotNull
  @Min(1)
  private Integer maxPagesPerTurn = 10;

  @NotNull
  @Min(1)
  private Integer maxTeardownBacklog = 512;

  /**
   * Runs once after binding; each check throws, so the first broken rule stops the bean from being
   * created.
   */
  @PostConstruct
  public void validateConfiguration() {
    // Both sides are Long, so >= unboxes them and compares values, not references; for example, a
    // 3600000 ms timeout with a 3600000 ms heartbeat is rejected.
    if (heartbeatInterval >= emitterTimeout) {
      throw new IllegalArgumentException(
          "SSE heartbeat interval ("
              + heartbeatInterval
              + "ms) must be less than emitter timeout ("
              + emitterTimeout
              + "ms)");
    }
    if (pollerInterval < 1000) {
      throw new IllegalArgumentException(
          "SSE poller interval must be at least 1000ms to avoid database overload");
    }
    // Multiplying by 1000L does the math in long, so a large seconds value cannot overflow int;
    // with the defaults, 60000 > 30000 passes, but a 10-second lease with the default 30000 ms
    // heartbeat gives 10000 <= 30000 and fails.
    if (subscriptionLeaseSeconds * 1000L <= heartbeatInterval) {
      throw new IllegalArgumentException(
          "SSE subscription lease (" + subscriptionLeaseSeconds
              + "s) must outlast the heartbeat interval (" + heartbeatInterval + "ms)");
    }
  }
}
