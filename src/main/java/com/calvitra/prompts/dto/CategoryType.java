/*
 * Kinds of prompt category as a user sees them: SYSTEM categories belong to the workspace (shared
 * with everyone), SHARED ones were shared with or by the user, PRIVATE ones only the owner sees.
 */
package com.calvitra.prompts.dto;

public enum CategoryType {
    SYSTEM,
    SHARED,
    PRIVATE
}
