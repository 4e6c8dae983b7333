/*
 * Request body for creating a template: name, description, and either a layout or the id of a
 * template whose layout is copied (neither gives an empty template).
 */
package com.calvitra.shreddingtemplate.dto;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateShreddingTemplateRequest {
    @NotNull(message = "name is required")
    private String name;
    private String description;
    private Integer copyFromTemplateId;
    private ShreddingTemplateLayout layout;
}
