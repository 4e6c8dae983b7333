/*
 * One column: three required non-blank strings plus a formula that may be null or blank.
 */
package com.calvitra.shredformula.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record FormulaColumnDto(
    @NotBlank @Size(max = 255) String ref,
    @NotBlank @Size(max = 255) String name,
    @NotBlank @Size(max = 32) String type,
    @Size(max = 4000) String formula
) {
}
