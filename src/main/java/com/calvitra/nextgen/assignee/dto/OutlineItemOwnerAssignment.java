/*
 * One owner to add to one outline item.
 */
package com.calvitra.nextgen.assignee.dto;

public record OutlineItemOwnerAssignment(Integer outlineItemId, Integer workspaceUserId) {
}
