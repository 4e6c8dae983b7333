/*
 * Holds ignore entries with a hash; a null list becomes an empty list, and any other list is
 * copied, so later caller changes don't show.
 */
package com.calvitra.acronym.dto;

import com.calvitra.settings.dto.AcronymIgnore;

import java.util.List;

/**
 * Ignore entries paired with a hash.
 *
 * @param ignores the ignore entries; never {@code null}, copied into an unmodifiable list
 * @param hash    the associated hash
 */
public record AcronymIgnoreInputs(List<AcronymIgnore> ignores, String hash) {

    public AcronymIgnoreInputs {
        // List.copyOf throws NullPointerException if any entry is null.
        ignores = ignores == null ? List.of() : List.copyOf(ignores);
    }
}
