/*
 * Request body of a heading sync: the document's headings in order, each naming the outline item it belongs to (null for a heading the outline does not have yet).
 */
package com.calvitra.proposaloutline.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SyncHeadingsRequestDto {

    @NotNull(message = "headings are required")
    @Valid
    private List<Heading> headings;

    /** One heading of the document. */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Heading {

        /** The outline item the heading stands for; null for a new heading. */
        private Integer outlineItemId;

        @NotBlank
        private String title;

        /** Heading level within the document, 1 for its top headings. */
        @NotNull
        @Positive
        private Integer level;
    }
}
