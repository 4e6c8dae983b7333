/*
 * The edit-lock status of a workspace's prompt categories for the current user: whether another
 * user holds it, and who.
 */
package com.calvitra.prompts.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PromptCategoryLock {
    private boolean lockedByAnotherUser;
    private String isLockedBy;
}
