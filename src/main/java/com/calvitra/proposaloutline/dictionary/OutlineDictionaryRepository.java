/*
 * Reads a dictionary's name from the dictionary table through jOOQ, with every lookup restricted
 * to one workspace. The resolver uses it both to check that a stored id exists and to label the
 * dictionary it resolves.
 */
package com.calvitra.proposaloutline.dictionary;

import static com.calvitra.documentstore.db.Tables.DICTIONARY;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * jOOQ lookups against the {@code dictionary} table for the proposal-outline feature.
 */
@Repository
@RequiredArgsConstructor
public class OutlineDictionaryRepository {

    private final DSLContext dslContext;

    /**
     * Looks up a dictionary's name, scoped to a workspace, or empty when the workspace has no
     * dictionary with that id.
     */
    public Optional<String> findDictionaryName(int workspaceId, int dictionaryId) {
        // Both conditions must hold, so an id that exists only in another workspace yields empty;
        // fetchOptional throws if the query returns more than one row.
        return dslContext
            .select(DICTIONARY.NAME)
            .from(DICTIONARY)
            .where(DICTIONARY.ID.eq(dictionaryId))
            .and(DICTIONARY.WORKSPACE_ID.eq(workspaceId))
            .fetchOptional(DICTIONARY.NAME);
    }
}
