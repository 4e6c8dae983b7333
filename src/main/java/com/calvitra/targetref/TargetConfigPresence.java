/*
 * Given a workspace and a set of type/id refs, returns the refs whose config item cannot be found
 * in that workspace. Refs are first split by type and kept only if the id has the form that type
 * stores: integers for collections and dictionaries, UUIDs for watchwords and style guides. Each
 * type then runs at most one query for the ids that are present, and any requested id not returned
 * is reported missing. Malformed refs and types whose query fails are never reported.
 */
package com.calvitra.targetref;

import com.calvitra.documentstore.db.Tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Record1;
import org.springframework.stereotype.Component;

/**
 * Reports which config items (collection / dictionary / watchword / style-guide) referenced by a
 * set of {@code <type>/<id>} refs no longer exist in the workspace.
 *
 * <p>One workspace-scoped query per present config type. An item belonging to another workspace
 * counts as missing.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TargetConfigPresence {

    /**
     * The same tokens are the prefixes matched in incoming refs and the prefixes used to rebuild
     * the missing refs returned.
     */
    private static final String COLLECTION_TOKEN = "collection";
    private static final String DICTIONARY_TOKEN = "dictionary";
    private static final String WATCHWORD_TOKEN = "watchword";
    private static final String STYLE_GUIDE_TOKEN = "style-guide";

    private static final String SEPARATOR = "/";

    /** A config ref is exactly {@code type/id}; anything else isn't a flaggable config ref. */
    private static final int REF_SEGMENT_COUNT = 2;

    private final DSLContext dslContext;

    /**
     * @param workspaceId   the workspace the requesting user is currently in
     * @param targetRefs    the config refs to check
     * @return the subset of {@code targetRefs} whose config item no longer exists in {@code workspaceId}
     */
    public Set<String> findMissingConfigRefs(final int workspaceId, final Collection<String> targetRefs) {
        // All filtering happens before any query. A ref whose id has the wrong form for its type,
        // such as "collection/abc", is dropped here and so is never reported missing.
        final List<String> collectionIds = wellFormedIntegerIds(idsFor(targetRefs, COLLECTION_TOKEN));
        final List<String> dictionaryIds = wellFormedIntegerIds(idsFor(targetRefs, DICTIONARY_TOKEN));
        final List<String> watchwordIds = wellFormedUuidIds(idsFor(targetRefs, WATCHWORD_TOKEN));
        final List<String> styleGuideIds = wellFormedUuidIds(idsFor(targetRefs, STYLE_GUIDE_TOKEN));

        // A set collapses duplicate refs. Two copies of "collection/7" produce at most one missing
        // entry.
        final Set<String> missing = new HashSet<>();
        // The query is passed as a supplier so it runs only after missingRefs has found at least
        // one id. A type with no refs costs no database call.
        missing.addAll(missingRefs(COLLECTION_TOKEN, collectionIds, () -> presentCollectionIds(workspaceId, collectionIds)));
        missing.addAll(missingRefs(DICTIONARY_TOKEN, dictionaryIds, () -> presentDictionaryIds(workspaceId, dictionaryIds)));
        missing.addAll(missingRefs(WATCHWORD_TOKEN, watchwordIds, () -> presentWatchwordIds(workspaceId, watchwordIds)));
        missing.addAll(missingRefs(STYLE_GUIDE_TOKEN, styleGuideIds, () -> presentStyleGuideIds(workspaceId, styleGuideIds)));
        return missing;
    }

    /**
     * Missing config refs of one type: {@code <token>/<id>} for each requested id not reported present.
     * Fails open on a query error — no ref of that type is reported missing.
     */
    private Set<String> missingRefs(final String token, final List<String> ids,
            final Supplier<Set<String>> presentIdsSupplier) {
        // Returning before the supplier runs avoids issuing an empty IN query.
        if (ids.isEmpty()) {
            return Set.of();
        }
        final Set<String> presentIds;
        try {
            presentIds = presentIdsSupplier.get();
        } catch (Exception e) {
            log.warn("Failed to check whether {} items still exist in a workspace", token, e);
            return Set.of();
        }
        final Set<String> missing = new HashSet<>();
        for (final String id : ids) {
            // The match is against String.valueOf of the stored value. A ref id is first rewritten
            // in that form, for example "7" or a lowercase UUID, while the ref itself is reported
            // as it was given.
            if (!presentIds.contains(canonicalId(id))) {
                missing.add(token + SEPARATOR + id);
            }
        }
        return missing;
    }

    /** Integer collection ids present whose owning workspace user is in {@code workspaceId}. */
    private Set<String> presentCollectionIds(final int workspaceId, final List<String> ids) {
        final Set<String> present = new HashSet<>();
        // Collections carry no workspace column here. Scope comes from joining to the owning
        // workspace user.
        for (final Record1<Integer> row : dslContext
                .select(Tables.COLLECTION.ID)
                .from(Tables.COLLECTION)
                .join(Tables.WORKSPACE_USERS).on(Tables.WORKSPACE_USERS.ID.eq(Tables.COLLECTION.WORKSPACE_USER_ID))
                .where(Tables.COLLECTION.ID.in(asIntegers(ids)))
                // Owner must still be in this workspace.
                .and(Tables.WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .fetch()) {
            present.add(String.valueOf(row.value1()));
        }
        return present;
    }

    /** Integer ids present in {@code workspaceId}. */
    private Set<String> presentDictionaryIds(final int workspaceId, final List<String> ids) {
        final Set<String> present = new HashSet<>();
        for (final Record1<Integer> row : dslContext
                .select(Tables.DICTIONARY.ID)
                .from(Tables.DICTIONARY)
                .where(Tables.DICTIONARY.ID.in(asIntegers(ids)))
                .and(Tables.DICTIONARY.WORKSPACE_ID.eq(workspaceId))
                .fetch()) {
            present.add(String.valueOf(row.value1()));
        }
        return present;
    }

    /** UUID watchword ids present in {@code workspaceId} (the ref id is the watch-word-list uuid). */
    private Set<String> presentWatchwordIds(final int workspaceId, final List<String> ids) {
        final Set<String> present = new HashSet<>();
        for (final Record1<UUID> row : dslContext
                .select(Tables.WATCH_WORD_LISTS.WATCH_WORD_LIST_ID)
                .from(Tables.WATCH_WORD_LISTS)
                .where(Tables.WATCH_WORD_LISTS.WATCH_WORD_LIST_ID.in(asUuids(ids)))
                .and(Tables.WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId))
                .fetch()) {
            present.add(String.valueOf(row.value1()));
        }
        return present;
    }

    /** UUID style-guide ids present in {@code workspaceId}. */
    private Set<String> presentStyleGuideIds(final int workspaceId, final List<String> ids) {
        final Set<String> present = new HashSet<>();
        for (final Record1<UUID> row : dslContext
                .select(Tables.STYLE_GUIDE.STYLE_GUIDE_UUID)
                .from(Tables.STYLE_GUIDE)
                .where(Tables.STYLE_GUIDE.STYLE_GUIDE_UUID.in(asUuids(ids)))
                .and(Tables.STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .fetch()) {
            present.add(String.valueOf(row.value1()));
        }
        return present;
    }

    /** The ids of the well-formed {@code <token>/<id>} refs of one type found in {@code targetRefs}. */
    private static List<String> idsFor(final Collection<String> targetRefs, final String token) {
        final List<String> ids = new ArrayList<>();
        for (final String targetRef : targetRefs) {
            // A null ref gives zero segments and is skipped. Examples: "collection/7" becomes
            // ["collection","7"] and is kept; "collection/7/x" has three segments and
            // "collection/" splits to one, since String.split drops trailing empty strings, so
            // both are skipped.
            final String[] segments = targetRef == null ? new String[0] : targetRef.split(SEPARATOR);
            if (segments.length != REF_SEGMENT_COUNT || !segments[0].equals(token)) {
                continue;
            }
            ids.add(segments[1]);
        }
        return ids;
    }

    /** Keeps only ids that parse as integers, so a malformed id never aborts the batch. */
    private static List<String> wellFormedIntegerIds(final List<String> ids) {
        final List<String> wellFormed = new ArrayList<>();
        for (final String id : ids) {
            try {
                // Integer.parseInt also rejects values outside int range, so such ids are dropped
                // rather than failing the later query.
                Integer.parseInt(id);
                wellFormed.add(id);
            } catch (NumberFormatException e) {
                log.debug("Not checking presence of malformed config id {}", id);
            }
        }
        return wellFormed;
    }

    /** Keeps only ids that parse as UUIDs, so a malformed id never aborts the batch. */
    private static List<String> wellFormedUuidIds(final List<String> ids) {
        final List<String> wellFormed = new ArrayList<>();
        for (final String id : ids) {
            try {
                UUID.fromString(id);
                wellFormed.add(id);
            } catch (IllegalArgumentException e) {
                log.debug("Not checking presence of malformed config id {}", id);
            }
        }
        return wellFormed;
    }

    /**
     * This only receives ids already filtered by wellFormedIntegerIds, so the parse cannot throw
     * here. The same holds for asUuids with wellFormedUuidIds.
     */
    private static List<Integer> asIntegers(final List<String> ids) {
        return ids.stream().map(Integer::parseInt).toList();
    }

    private static List<UUID> asUuids(final List<String> ids) {
        return ids.stream().map(UUID::fromString).toList();
    }

    /** The String.valueOf form of an already well-formed integer or UUID id. */
    private static String canonicalId(final String id) {
        try {
            return String.valueOf(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return UUID.fromString(id).toString();
        }
    }
}
