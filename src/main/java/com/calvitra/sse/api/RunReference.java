/*
 * Record equality over all four components is what the flow definition uses to reject a reference
 * whose run id exists but whose other parts differ from the stored run.
 */
package com.calvitra.sse.api;

import com.calvitra.sse.security.ResourceReference;

import java.util.Objects;
import java.util.UUID;

/** Stable identity of an asynchronous run for one concrete resource and flow. */
public record RunReference(UUID runId, String flowType, ResourceReference resource, String attemptKey) {
  public RunReference {
    Objects.requireNonNull(runId, "runId");
    Objects.requireNonNull(flowType, "flowType");
    Objects.requireNonNull(resource, "resource");
    Objects.requireNonNull(attemptKey, "attemptKey");
  }
}
