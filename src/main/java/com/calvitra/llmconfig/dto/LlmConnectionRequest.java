/*
 * Carries a provider connection as submitted. Bean Validation requires a non-blank name and
 * framework and caps the length of every field; the other fields may be null.
 */
package com.calvitra.llmconfig.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record LlmConnectionRequest(
        @NotBlank @Size(max = 255) String name,
        @NotBlank @Size(max = 50) String framework,
        @Size(max = 1024) String endpoint,
        @Size(max = 255) String model,
        @Size(max = 50) String region,
        @Size(max = 50) String authMethod,
        @Size(max = 8192) String apiKey,
        @Size(max = 10) String modality
) {}
