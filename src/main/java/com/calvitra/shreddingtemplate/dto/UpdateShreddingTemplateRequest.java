/*
 * Request body for saving a template: its new name and description together with the whole
 * layout.
 */
package com.calvitra.shreddingtemplate.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class UpdateShreddingTemplateRequest extends ShreddingTemplateLayout {
    private String name;
    private String description;
}
