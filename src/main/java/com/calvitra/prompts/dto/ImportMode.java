/*
 * How a prompt-library CSV import treats a category whose name the workspace already has: skip it,
 * or replace the prompts of the user's own category of that name.
 */
package com.calvitra.prompts.dto;

public enum ImportMode {
    SKIP_DUPLICATES,
    REPLACE_DUPLICATES
}
