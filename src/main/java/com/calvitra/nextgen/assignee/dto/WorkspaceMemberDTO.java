/*
 * SKELETON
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
    private String userName;
    private Integer workspaceUserId;
    private String firstName;
    private String lastName;
    private String licensed;
}
