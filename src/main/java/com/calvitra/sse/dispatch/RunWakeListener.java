/*
 * Callback through which a run's advance is reported by its UUID.
 */
package com.calvitra.sse.dispatch;

import java.util.UUID;

/** Notified when a run has advanced. */
public interface RunWakeListener {
    void onRunAdvanced(UUID runId);
}
