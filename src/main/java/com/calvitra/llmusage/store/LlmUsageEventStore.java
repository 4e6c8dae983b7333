package com.calvitra.llmusage.store;

import com.calvitra.llmusage.LlmUsageEvent;

import java.time.Duration;
import java.util.List;

/**
 * Persistence port for usage events.
 */
public interface LlmUsageEventStore {

  /**
   * @param statementTimeout ceiling on the insert's execution
   * @return rows newly written (conflicting event ids are skipped)
   */
  int insertIgnoringDuplicates(List<LlmUsageEvent> events, Duration statementTimeout);
}
