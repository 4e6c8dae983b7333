/*
 * Pairs one document's converted records with its name and content identity; their summed text
 * length is what the per-run budget adds up.
 */
package com.calvitra.proposaloutline.source;

import java.util.List;

/**
 * One source document rendered for the outline: an ordered stream of its records with their text and locations.
 */
public record ConvertedOutlineSource(Integer documentId,

        String name,

        /** {@link OutlineSourceIdentity} of the copied content. */
        String identity,

        List<OutlineSourceRecord> records) {

    public ConvertedOutlineSource {
        // An immutable copy, so later changes to the caller's list do not reach this value.
        records = List.copyOf(records);
    }

    /** The rendered-character count whose sum is the run budget. */
    public long renderedChars() {
        return records.stream().mapToLong(record -> record.text().length()).sum();
    }
}
