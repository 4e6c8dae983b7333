/*
 * Carries one source that a turn can cite. The compact constructor always leaves anchor non-null,
 * as an insertion-ordered unmodifiable map built from the given entries, so hint order is kept.
 */
package com.calvitra.visi.everywhere.dto;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A source registered during a turn under the ordinal it will be cited by.
 *
 * @param targetId the source's identifier, also the key citations are deduplicated by
 * @param label the human-readable page name, shown to the reader
 * @param snippet a short excerpt about the page
 * @param anchor optional hints about where on the page this source is; empty when none were given
 */
public record VisiCitation(String targetId, String label, String snippet, Map<String, String> anchor) {

    public VisiCitation {
        anchor = anchor == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(anchor));
    }
}
