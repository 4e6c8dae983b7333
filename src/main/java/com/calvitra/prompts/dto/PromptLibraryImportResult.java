/*
 * Outcome of a prompt-library CSV import: categories created, replaced and skipped (with the names
 * skipped) and how many prompts were imported.
 */
package com.calvitra.prompts.dto;

import java.util.List;

public record PromptLibraryImportResult(int categoriesCreated, int categoriesReplaced, int categoriesSkipped,
                                        int promptsImported, List<String> skippedCategories) {
}
