/*
 * Ids of the lists attached to a style guide: watchword lists by UUID, the other three kinds by
 * integer id.
 */
package com.calvitra.styleguide.dto;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public record StyleGuideListIds(
        List<UUID> watchwordListIds,
        List<Integer> readabilityIgnoreListIds,
        List<Integer> hyphenationExceptionListIds,
        List<Integer> acronymIgnoreListIds
) {

    /**
     * Every component is normalised here, so none is ever null and none holds repeats.
     */
    public StyleGuideListIds {
        watchwordListIds = distinct(watchwordListIds);
        readabilityIgnoreListIds = distinct(readabilityIgnoreListIds);
        hyphenationExceptionListIds = distinct(hyphenationExceptionListIds);
        acronymIgnoreListIds = distinct(acronymIgnoreListIds);
    }

    private static <T> List<T> distinct(List<T> ids) {
        // For example, [3, 1, 3] becomes an unmodifiable [3, 1], keeping first-seen order. A null
        // element makes List.copyOf throw NullPointerException.
        return ids == null ? List.of() : List.copyOf(new LinkedHashSet<>(ids));
    }
}
