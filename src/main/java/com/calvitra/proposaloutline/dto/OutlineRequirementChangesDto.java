/*
 * Mutable request body that batches one save's requirement edits into four lists: creations,
 * retypes, deletions by id and section-link updates. Validation cascades into every element and
 * rejects null entries, and ids to remove must be positive. Builder defaults give fresh mutable
 * lists, but setters may store null. The getters therefore swap null for an empty list, and
 * isEmpty depends on them.
 */
package com.calvitra.proposaloutline.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One save of requirement changes. Lists are nullable for "nothing". */
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OutlineRequirementChangesDto {

    /** Requirements to create. */
    @Valid
    @Builder.Default
    private List<@NotNull MarkRequirementDto> mark = new ArrayList<>();

    /** Requirements to retype. */
    @Valid
    @Builder.Default
    private List<@NotNull RetypeRequirementDto> retype = new ArrayList<>();

    /** Requirement ids to delete. */
    @Builder.Default
    private List<@NotNull @Positive Integer> remove = new ArrayList<>();

    /** Section links to apply. */
    @Valid
    @Builder.Default
    private List<@NotNull RequirementLinksDto> links = new ArrayList<>();

    /**
     * Null becomes an immutable List.of(), so callers must not add to the result. A non-null list
     * is returned as is, not copied.
     */
    public List<MarkRequirementDto> getMark() {
        return mark == null ? List.of() : mark;
    }

    public List<RetypeRequirementDto> getRetype() {
        return retype == null ? List.of() : retype;
    }

    public List<Integer> getRemove() {
        return remove == null ? List.of() : remove;
    }

    public List<RequirementLinksDto> getLinks() {
        return links == null ? List.of() : links;
    }

    /**
     * True only when all four lists are null or empty. For example, a body holding only remove [5]
     * is not empty.
     */
    public boolean isEmpty() {
        return getMark().isEmpty() && getRetype().isEmpty()
                && getRemove().isEmpty() && getLinks().isEmpty();
    }
}
