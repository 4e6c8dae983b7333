/*
 * Pairs a resolution status with a workspace id; the factories set the id only for ACCESSIBLE and
 * leave it null for FORBIDDEN and NOT_FOUND.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.domain.enums.EntityResolutionStatus;

public record EntityWorkspaceResolution(EntityResolutionStatus status, Integer workspaceId) {
  /**
   * Because it takes an int, this result never has a null id.
   */
  public static EntityWorkspaceResolution accessible(int workspaceId) {
    return new EntityWorkspaceResolution(EntityResolutionStatus.ACCESSIBLE, workspaceId);
  }

  public static EntityWorkspaceResolution forbidden() {
    return new EntityWorkspaceResolution(EntityResolutionStatus.FORBIDDEN, null);
  }

  public static EntityWorkspaceResolution notFound() {
    return new EntityWorkspaceResolution(EntityResolutionStatus.NOT_FOUND, null);
  }
}
