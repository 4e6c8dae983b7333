/*
 * Request body for changing an outline section's status, optionally applying it to all the sections below it.
 */
package com.calvitra.proposaloutline.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateSectionStatusRequestDto {

    @NotBlank(message = "status is required")
    private String status;

    private boolean cascade;
}
