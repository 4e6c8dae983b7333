/*
 * Input for starting a run: the resource, the attempt key and the audience allowed to read it,
 * none of them null.
 */
package com.calvitra.sse.api;

import com.calvitra.sse.security.AuthorizedAudience;
import com.calvitra.sse.security.ResourceReference;

import java.util.Objects;

public record RunStart(
    ResourceReference resource, String attemptKey, AuthorizedAudience audience) {
  public RunStart {
    Objects.requireNonNull(resource, "resource");
    Objects.requireNonNull(attemptKey, "attemptKey");
    Objects.requireNonNull(audience, "audience");
  }

  /**
   * Static factory equal to the constructor, so the same null checks apply.
   */
  public static RunStart of(
      ResourceReference resource, String attemptKey, AuthorizedAudience audience) {
    return new RunStart(resource, attemptKey, audience);
  }
}
