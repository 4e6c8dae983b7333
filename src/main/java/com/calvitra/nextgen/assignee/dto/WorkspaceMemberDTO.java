/*
 * A member of a workspace that can be picked as an assignee: workspace user id, user name, names
 * and whether the member holds a licensed (USER) role.
 */
package com.calvitra.nextgen.assignee.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorkspaceMemberDTO {
    private Integer workspaceUserId;
    private String userName;
    private String firstName;
    private String lastName;
    private boolean licensed;
}
