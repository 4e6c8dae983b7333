/*
 * A member of a workspace: the workspace_users id and the user name.
 */
package com.calvitra.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorkspaceUserWithId {

    private Integer id;

    private String username;
}
