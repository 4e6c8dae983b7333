/*
 * Request body for renaming several outline items at once.
 */
package com.calvitra.proposaloutline.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body for renaming several outline items in one call, each entry pairing an item id with
 * its new title.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchUpdateTitlesRequestDto {

    @NotEmpty(message = "updates are required")
    @Valid
    private List<TitleUpdate> updates;

    /** One item's new title. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TitleUpdate {

        /**
         * The id must be present and above zero.
         */
        @NotNull
        @Positive
        private Integer itemId;

        /**
         * Null, empty or whitespace-only titles fail.
         */
        @NotBlank
        private String title;
    }
}
