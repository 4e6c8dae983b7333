/*
 * One prompt of a category: its title (unique within the category, used to pin it) and its text.
 * Stored as one JSON object per prompt in prompt_categories.prompts.
 */
package com.calvitra.prompts.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PromptResponse {
    private String title;
    private String prompt;
}
