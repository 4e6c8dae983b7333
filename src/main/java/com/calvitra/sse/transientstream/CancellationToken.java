package com.calvitra.sse.transientstream;

/**
 * Producer-facing cancellation signal; producers stop emitting once it reports
 * cancelled.
 */
@FunctionalInterface
public interface CancellationToken {

    /** Returns true once the producer should stop. */
    boolean isCancelled();
}
