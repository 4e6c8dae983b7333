/*
 * One row of prompt_category_shares: the category, the workspace user who shared it (its owner)
 * and the user it is shared with; a null sharedWithUserId marks the owner's own row.
 */
package com.calvitra.prompts.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PromptCategoryShare {
    private Integer id;
    private Integer categoryId;
    private Integer createdByUserId;
    private Integer sharedWithUserId;
    private OffsetDateTime createdAt;
}
