package com.calvitra.security.saml;

import java.time.Instant;

/**
 * Tracks consumed SAML assertion IDs to reject replayed assertions.
 *
 * <p>Implementations must be safe for concurrent use: the same assertion may be presented more
 * than once at nearly the same time.
 */
public interface ConsumedAssertionStore {

  /**
   * Atomically record the given assertion ID, returning whether it was <em>newly</em> recorded.
   *
   * @param assertionId the SAML assertion's {@code ID} attribute
   * @param expiry absolute point in time after which the recorded ID is no longer needed
   * @return {@code true} if this is the first time the assertion has been seen (caller may
   *     proceed); {@code false} if it was already recorded (caller MUST reject as a replay)
   */
  boolean recordIfAbsent(String assertionId, Instant expiry);
}
