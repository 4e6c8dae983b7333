/*
 * A workspace as the administration screens and the request context see it. Rows of the
 * workspaces table map onto it by column name (id fills workspaceId, notes workspaceNotes).
 * Listings with counts and licences use the CloudWorkspace subclass.
 */
package com.calvitra.usermanagement;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class Workspace implements Serializable {

  private static final long serialVersionUID = 1L;

  private int workspaceId;
  private String workspaceName;
  private String workspaceNotes;
  private boolean active;

  /** Column {@code id} of the workspaces table. */
  public void setId(Integer id) {
    if (id != null) {
      this.workspaceId = id;
    }
  }

  /** Column {@code notes} of the workspaces table. */
  public void setNotes(String notes) {
    this.workspaceNotes = notes;
  }
}
