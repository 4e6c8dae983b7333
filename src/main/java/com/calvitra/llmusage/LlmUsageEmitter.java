/*
 * Callback that a round uses to hand over each finished usage event and, separately, the answer's
 * usage once it is known.
 */
package com.calvitra.llmusage;

/**
 * Emits the events of one round, and the answer's usage once it is known.
 */
@FunctionalInterface
public interface LlmUsageEmitter {

    void emit(LlmUsageEvent event);

    /**
     * Notifies that the answer's usage is known. Delivered on whichever
     * thread closed the round; does nothing by default.
     */
    default void answered(NormalizedUsage answer) {
    }
}
