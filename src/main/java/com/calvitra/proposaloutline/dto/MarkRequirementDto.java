/*
 * Immutable request record for creating one requirement from one paragraph. Bean Validation
 * enforces a positive document id, a paragraph index of zero or more, and non-blank text of at
 * most 4000 characters. Page number and type id are optional but must be positive when given, and
 * the nested sections are validated through @Valid.
 */
package com.calvitra.proposaloutline.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

/**
 * Payload for marking a requirement from a paragraph of a source document.
 */
public record MarkRequirementDto(
        @NotNull @Positive Integer sourceDocumentId,
        @NotNull @PositiveOrZero Integer paragraphIndex,
        @NotBlank @Size(max = 4000) String text,
        @Positive Integer pageNumber,
        /** Requirement type; null = unspecified. */
        @Positive Integer typeId,
        /** Sections to link on creation; null = none. */
        @Valid SectionRefsDto sections) {

    /** The carried section links, or an empty set when none were supplied. */
    public SectionRefsDto sectionsOrNone() {
        // Callers use this instead of sections() so they never see a null; the record itself keeps
        // the null as supplied.
        return sections == null ? SectionRefsDto.none() : sections;
    }
}
