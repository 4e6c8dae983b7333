/*
 * Groups the transport attempts of one client execution within a round and holds its cancellers.
 * The public methods delegate to the round, which calls back into the package-private state.
 */
package com.calvitra.llmusage;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole client execution behind one entry point.
 */
public final class LlmTransportExecution {

    private final LlmUsageRound round;
    private final boolean late;
    /**
     * A plain ArrayList with no locking of its own; the round does all adding and taking.
     */
    private final List<Runnable> cancellers = new ArrayList<>();
    private boolean terminated;

    LlmTransportExecution(LlmUsageRound round, boolean late) {
        this.round = round;
        this.late = late;
    }

    /**
     * Starts one transport attempt in the round.
     */
    public LlmTransportAttempt beginAttempt() {
        return round.beginAttempt(this);
    }

    /** Reports that this execution has terminated. */
    public void terminated() {
        round.terminate(this);
    }

    /**
     * Registers a canceller with the round for this execution.
     */
    public void onCancel(Runnable canceller) {
        round.onCancel(this, canceller);
    }

    void addCanceller(Runnable canceller) {
        cancellers.add(canceller);
    }

    /**
     * Returns a copy and empties the list, so each registered canceller is handed out at most
     * once.
     */
    List<Runnable> takeCancellers() {
        List<Runnable> taken = List.copyOf(cancellers);
        cancellers.clear();
        return taken;
    }

    boolean isLate() {
        return late;
    }

    boolean isTerminated() {
        return terminated;
    }

    void markTerminated() {
        terminated = true;
    }
}
