/*
 * Adds a workspace name to a resolution's status and id for returning to callers.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.EntityResolutionStatus;

public record EntityWorkspaceResponse(
    EntityResolutionStatus status, Integer workspaceId, String workspaceName) {
  /**
   * Copies status and id unchanged; the name is taken as given.
   */
  public static EntityWorkspaceResponse from(
      EntityWorkspaceResolution resolution, String workspaceName) {
    return new EntityWorkspaceResponse(
        resolution.status(), resolution.workspaceId(), workspaceName);
  }
}
