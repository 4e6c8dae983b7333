/*
 * One owner (assignee) of an opportunity, proposal, contract, misc analysis or outline item: the
 * workspace user with their names, who assigned them and when. Built by the owner repositories and
 * returned to the UI in entity responses.
 */
package com.calvitra.nextgen.assignee.dto;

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
    private Integer workspaceUserId;
    private String userName;
    private String firstName;
    private String lastName;
    private String assignedByUserName;
    private OffsetDateTime assignedAt;
}
