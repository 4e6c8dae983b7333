/*
 * The new name of a workspace.
 */
package com.calvitra.systemadmin.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class RenameWorkspaceRequest {

    private String workspaceName;
}
