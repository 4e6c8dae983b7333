/*
 * SKELETON
 */
package com.calvitra.nextgen.assignee.dto;

import java.time.OffsetDateTime;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssigneeDTO {
    private String assignedByUserName;
    private Integer workspaceUserId;
    private String userName;
    private String firstName;
    private String lastName;
    private OffsetDateTime assignedAt;
}
