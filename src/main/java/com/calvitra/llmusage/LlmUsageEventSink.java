/*
 * Destination that stores one usage event.
 */
package com.calvitra.llmusage;

/**
 * Records one usage event.
 */
@FunctionalInterface
public interface LlmUsageEventSink {

    void record(LlmUsageEvent event);
}
