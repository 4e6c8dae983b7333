/*
 * A category row's position while the workspace's category order is rewritten: its id, its stored
 * order, and (when the save request lists it) its position in the request.
 */
package com.calvitra.prompts.dto;

import com.calvitra.documentstore.db.tables.pojos.PromptCategories;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PromptCat {
    private Integer id;
    private Integer order;
    private Integer tempOrder;

    /** The position of a stored row, not yet placed by the request. */
    public static PromptCat asPromptCat(PromptCategories row) {
        return new PromptCat(row.getId(), row.getOrder() == null ? 0 : row.getOrder(), null);
    }
}
