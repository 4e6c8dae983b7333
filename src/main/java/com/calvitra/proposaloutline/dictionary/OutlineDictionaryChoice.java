/*
 * Models the three dictionary states an outline can store, using a nullable id and a flag: UNSET
 * (no id, no flag), NO_DICTIONARY (flag set) and a specific id. savedOn turns a stored outline row
 * into one of these states, and OutlineDictionaryResolver turns that state into the dictionary
 * actually used.
 */
package com.calvitra.proposaloutline.dictionary;

import com.calvitra.documentstore.db.tables.pojos.ProposalOutline;

/**
 * The dictionary choice an outline stores: either none ({@code noDictionary} — the writer's
 * deliberate "nothing to highlight" override), a specific dictionary ({@code dictionaryId}), or
 * {@link #UNSET} — the default, which follows the workspace default dictionary rather than
 * snapshotting it. The flag is what keeps the writer's opt-out distinct from "never touched",
 * so the workspace default can change freely.
 */
public record OutlineDictionaryChoice(Integer dictionaryId, boolean noDictionary) {

    /** The default — no explicit choice; highlighting follows the workspace default live. */
    public static final OutlineDictionaryChoice UNSET = new OutlineDictionaryChoice(null, false);

    /** The writer's override: no dictionary highlighting for this outline. */
    public static final OutlineDictionaryChoice NO_DICTIONARY = new OutlineDictionaryChoice(null, true);

    /** A specific dictionary for this outline. */
    public static OutlineDictionaryChoice of(int dictionaryId) {
        // The flag stays false, so a specific id is never read as the opt-out.
        return new OutlineDictionaryChoice(dictionaryId, false);
    }

    /** The choice an outline row stores. */
    public static OutlineDictionaryChoice savedOn(ProposalOutline outline) {
        // A null stored flag counts as false, so a row with neither column set reads back as a
        // value equal to UNSET under record equality.
        return new OutlineDictionaryChoice(outline.getDictionaryId(), Boolean.TRUE.equals(outline.getNoDictionary()));
    }
}
