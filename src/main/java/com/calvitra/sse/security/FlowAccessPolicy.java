package com.calvitra.sse.security;

import com.calvitra.sse.api.RunReference;

/**
 * Decides whether a run's domain resource is visible to the caller, throwing
 * when it is not.
 */
@FunctionalInterface
public interface FlowAccessPolicy {

    /** @throws RuntimeException when the run is not readable by {@code principal} */
    void requireReadable(SsePrincipal principal, RunReference run);
}
