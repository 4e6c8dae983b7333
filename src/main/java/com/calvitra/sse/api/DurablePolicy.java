/*
 * Holds the two retention periods of a durable flow and rejects inconsistent pairs at
 * construction.
 */
package com.calvitra.sse.api;

import java.time.Duration;

public record DurablePolicy(Duration eventRetention, Duration snapshotRetention) {
  public DurablePolicy {
    if (eventRetention == null || eventRetention.isNegative() || eventRetention.isZero()) {
      throw new IllegalArgumentException("Event retention must be positive");
    }
    // Equal periods pass; for example 24 hours of events with 12 hours of snapshots throws.
    if (snapshotRetention == null || snapshotRetention.compareTo(eventRetention) < 0) {
      throw new IllegalArgumentException(
          "Snapshot retention must be at least the event retention");
    }
  }

  public static DurablePolicy standard() {
    return new DurablePolicy(Duration.ofHours(24), Duration.ofDays(7));
  }
}
