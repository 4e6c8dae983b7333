package com.calvitra.shredformula.dto;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Map;

/** A data row: its key and its cell values, each kept as JSON. */
public record FormulaRowDto(
    @NotBlank @Size(max = 64) String key,
    @NotNull @Size(max = 500) Map<String, JsonNode> values
) {
}
