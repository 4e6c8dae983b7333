/*
 * The prompt library screen: the user's categories, the workspace users they can be shared with,
 * and whether (and by whom) the library is locked by another user.
 */
package com.calvitra.prompts.dto;

import com.calvitra.common.dto.WorkspaceUserWithId;

import java.util.List;

public record PromptCategoriesResponse(List<PromptCategory> categories, List<WorkspaceUserWithId> users,
                                       boolean isLockedByAnotherUser, String isLockedBy) {
}
