package com.calvitra.proposaloutline.dto;

import jakarta.validation.constraints.NotBlank;

/** Request body for creating an outline requirement. */
public record CreateOutlineRequirementRequestDto(
        @NotBlank String restatedText,
        String category
) {
}
