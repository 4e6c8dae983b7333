/*
 * Reads and writes style guides and their links to four kinds of term lists through jOOQ, scoping
 * most lookups by workspace id. Guide rows carry a default flag and an edit lock (LOCKED plus
 * LOCKED_BY), which lock, unlock, update and the lock-release methods maintain. Links live in one
 * link table per StyleGuideListType, reached through StyleGuideListLinkTable; insert, update and
 * replaceList rewrite them, and the summary and usage queries read them back. Summaries are built
 * in batch: guide rows are fetched first, then one query per list type joins links to the list
 * tables and adds term counts from the SQL fields declared near the end.
 */
package com.calvitra.styleguide.repository;

import com.calvitra.documentstore.db.tables.StyleGuide;
import com.calvitra.styleguide.dto.DocumentLanguageOption;
import com.calvitra.styleguide.dto.IdentifiedStyleGuideSummary;
import com.calvitra.styleguide.dto.StyleGuideKey;
import com.calvitra.styleguide.dto.StyleGuideListIds;
import com.calvitra.styleguide.dto.StyleGuideListUsage;
import com.calvitra.styleguide.dto.StyleGuideSummary;
import com.calvitra.styleguide.dto.StyleGuideUpdate;
import com.calvitra.styleguide.dto.TermListGuideRef;
import com.calvitra.styleguide.enums.DocumentLanguage;
import com.calvitra.styleguide.enums.StyleGuideListType;
import com.calvitra.styleguide.exception.DefaultStyleGuideNotFoundException;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.InsertValuesStep2;
import org.jooq.Record4;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.Tables.ACRONYM_IGNORE;
import static com.calvitra.documentstore.db.Tables.HYPHENATION_EXCEPTION_LIST;
import static com.calvitra.documentstore.db.Tables.READABILITY_CONFIGURATION;
import static com.calvitra.documentstore.db.Tables.STYLE_GUIDE;
import static com.calvitra.documentstore.db.Tables.WATCH_WORD_LISTS;
import static java.util.Locale.ROOT;
import static org.jooq.impl.DSL.inline;
import static org.jooq.impl.DSL.lower;
import static org.jooq.impl.DSL.select;
import static org.jooq.impl.DSL.val;

/**
 * Spring repository whose single dependency, the DSLContext, is injected through the
 * Lombok-generated constructor.
 */
@Repository
@RequiredArgsConstructor
public class StyleGuideRepository {

    /** The display name of the default style guide. */
    public static final String DEFAULT_STYLE_GUIDE_NAME = "VT Style Guide";

    /** The display name of the default hyphenation exception list. */
    public static final String DEFAULT_HYPHENATION_LIST_NAME = "VT Hyphenation Exception List";

    /**
     * Every statement runs through this context; row locks taken here (forUpdate, forKeyShare)
     * last until the caller's transaction ends.
     */
    private final DSLContext dslContext;

    /** Matches the workspace's default guide. */
    public static Condition isDefaultFor(int workspaceId) {
        // findDefaultId reads this with fetchOne, which throws if more than one row matches, so at
        // most one default per workspace is expected.
        return STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId)
                .and(STYLE_GUIDE.IS_DEFAULT.isTrue());
    }

    /**
     * Resolves the numeric id of the workspace's default guide, or fails rather than returning a
     * sentinel.
     */
    public int findDefaultId(int workspaceId) {
        Integer id = dslContext.select(STYLE_GUIDE.ID)
                .from(STYLE_GUIDE)
                .where(isDefaultFor(workspaceId))
                .fetchOne(STYLE_GUIDE.ID);
        // No row means the workspace has no guide flagged as default.
        if (id == null) {
            throw new DefaultStyleGuideNotFoundException(workspaceId);
        }
        return id;
    }

    /**
     * Moves the default flag to the given guide and returns how many rows were flagged: 1 on
     * success, 0 when the guide is not in this workspace, in which case the old default stays
     * because the EXISTS check also fails in the first update.
     */
    public int setDefault(int workspaceId, int styleGuideId) {
        // The subquery reads STYLE_GUIDE while the outer update writes it, so the inner copy needs
        // its own alias.
        StyleGuide target = STYLE_GUIDE.as("target");
        // The current default is cleared only when the new one belongs to this workspace.
        dslContext.update(STYLE_GUIDE)
                .set(STYLE_GUIDE.IS_DEFAULT, false)
                .where(isDefaultFor(workspaceId))
                .andExists(DSL.selectOne()
                        .from(target)
                        .where(target.WORKSPACE_ID.eq(workspaceId))
                        .and(target.ID.eq(styleGuideId)))
                .execute();
        // If the target was already the default, the first update cleared it and this one sets it
        // again, so the end state is the same.
        return dslContext.update(STYLE_GUIDE)
                 .set(STYLE_GUIDE.IS_DEFAULT, true)
                 .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                 .and(STYLE_GUIDE.ID.eq(styleGuideId))
                 .execute();
    }

    /**
     * Takes FOR UPDATE row locks on every guide in the workspace and discards the result, so
     * concurrent transactions touching those guides wait until this transaction ends.
     */
    public void lockWorkspaceGuides(int workspaceId) {
        dslContext.select(STYLE_GUIDE.ID)
                .from(STYLE_GUIDE)
                .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .forUpdate()
                .fetch();
    }

    /**
     * Returns the number of rows deleted; 0 means the guide does not exist or belongs to another
     * workspace.
     */
    public int delete(int workspaceId, int styleGuideId) {
        return dslContext.deleteFrom(STYLE_GUIDE)
                .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .and(STYLE_GUIDE.ID.eq(styleGuideId))
                .execute();
    }

    /**
     * Acquires the edit lock when it is free or already held by the same user, so re-locking is
     * allowed. Returns true only when exactly one row changed; a missing guide or another holder
     * gives false.
     */
    public boolean lock(int styleGuideId, String username) {
        return dslContext.update(STYLE_GUIDE)
                .set(STYLE_GUIDE.LOCKED, true)
                .set(STYLE_GUIDE.LOCKED_BY, username)
                .where(STYLE_GUIDE.ID.eq(styleGuideId))
                .and(STYLE_GUIDE.LOCKED.isFalse()
                        .or(STYLE_GUIDE.LOCKED_BY.eq(username)))
                .execute() == 1;
    }

    /**
     * Only the current holder can release; for any other user the WHERE matches nothing and the
     * call does nothing.
     */
    public void unlock(int styleGuideId, String username) {
        dslContext.update(STYLE_GUIDE)
                .set(STYLE_GUIDE.LOCKED, false)
                .setNull(STYLE_GUIDE.LOCKED_BY)
                .where(STYLE_GUIDE.ID.eq(styleGuideId))
                .and(STYLE_GUIDE.LOCKED_BY.eq(username))
                .execute();
    }

    /**
     * Empty when the guide is missing or not locked; the flag, not the name column alone, decides
     * whether a holder is reported.
     */
    public Optional<String> findLockHolder(int styleGuideId) {
        return dslContext.select(STYLE_GUIDE.LOCKED_BY)
                .from(STYLE_GUIDE)
                .where(STYLE_GUIDE.ID.eq(styleGuideId))
                .and(STYLE_GUIDE.LOCKED.isTrue())
                .fetchOptional(STYLE_GUIDE.LOCKED_BY);
    }

    /** Whether the named user holds this guide's lock, taking a row lock on the guide. */
    public boolean isLockedBy(int styleGuideId, String username) {
        // The FOR UPDATE applies only when a matching row exists, so a caller that gets true keeps
        // the lock check stable until its transaction ends.
        return dslContext.fetchExists(dslContext.selectOne()
                .from(STYLE_GUIDE)
                .where(STYLE_GUIDE.ID.eq(styleGuideId))
                .and(STYLE_GUIDE.LOCKED.isTrue())
                .and(STYLE_GUIDE.LOCKED_BY.eq(username))
                .forUpdate());
    }

    /** Releases every style-guide lock held by the named user. */
    public void releaseLocksForUser(String username) {
        // Applies across all workspaces, since only the user name is matched.
        dslContext.update(STYLE_GUIDE)
                .set(STYLE_GUIDE.LOCKED, false)
                .setNull(STYLE_GUIDE.LOCKED_BY)
                .where(STYLE_GUIDE.LOCKED_BY.eq(username))
                .execute();
    }

    /** Clears all style-guide locks. */
    public void resetAllLocks() {
        // Touches only locked rows, so unlocked guides keep their current state.
        dslContext.update(STYLE_GUIDE)
                .set(STYLE_GUIDE.LOCKED, false)
                .setNull(STYLE_GUIDE.LOCKED_BY)
                .where(STYLE_GUIDE.LOCKED.isTrue())
                .execute();
    }

    /**
     * Whether a guide in the workspace already has this name, compared case-insensitively.
     */
    public boolean isNameTaken(int workspaceId, String name) {
        // noCondition adds nothing to the filter, so every guide in the workspace counts.
        return isNameTaken(workspaceId, name, DSL.noCondition());
    }

    /** As {@link #isNameTaken(int, String)}, but ignoring the given guide. */
    public boolean isNameTaken(int workspaceId, String name, int excludedStyleGuideId) {
        // Used when renaming: the guide itself may keep its own name, for example renaming "Legal"
        // to "legal" is not a clash.
        return isNameTaken(workspaceId, name, STYLE_GUIDE.ID.ne(excludedStyleGuideId));
    }

    private boolean isNameTaken(int workspaceId, String name, Condition excluding) {
        // Both sides are lowercased, the column by the database and the argument with the root
        // locale; a null name throws before any query runs.
        return dslContext.fetchExists(STYLE_GUIDE,
                STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId)
                        .and(lower(STYLE_GUIDE.NAME).eq(name.toLowerCase(ROOT)))
                        .and(excluding));
    }

    /**
     * The workspace's guide names (lowercased) that start with {@code prefix}, compared
     * case-insensitively. An empty prefix matches every name.
     */
    public Set<String> findLowerCaseNamesStartingWith(int workspaceId, String prefix) {
        // fetchSet removes duplicates, so two names differing only in case appear once.
        return dslContext.select(lower(STYLE_GUIDE.NAME))
                .from(STYLE_GUIDE)
                .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .and(lower(STYLE_GUIDE.NAME).startsWith(prefix.toLowerCase(ROOT)))
                .fetchSet(lower(STYLE_GUIDE.NAME));
    }

    /** Whether the named list exists in the workspace. */
    public boolean listExists(int workspaceId, StyleGuideListType type, String listId) {
        // The list id arrives as a string and is parsed per type; a malformed id throws instead of
        // returning false.
        return switch (type) {
            // Watchword list ids are UUIDs, so UUID.fromString throws IllegalArgumentException on
            // bad input.
            case WATCHWORD -> dslContext.fetchExists(WATCH_WORD_LISTS,
                    WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId)
                            .and(WATCH_WORD_LISTS.WATCH_WORD_LIST_ID.eq(UUID.fromString(listId))));
            // The other three list types use integer ids; Integer.valueOf throws
            // NumberFormatException on non-numeric input.
            case READABILITY_IGNORE -> dslContext.fetchExists(READABILITY_CONFIGURATION,
                    READABILITY_CONFIGURATION.WORKSPACE_ID.eq(workspaceId)
                            .and(READABILITY_CONFIGURATION.ID.eq(Integer.valueOf(listId))));
            case HYPHENATION_EXCEPTION -> dslContext.fetchExists(HYPHENATION_EXCEPTION_LIST,
                    HYPHENATION_EXCEPTION_LIST.WORKSPACE_ID.eq(workspaceId)
                            .and(HYPHENATION_EXCEPTION_LIST.ID.eq(Integer.valueOf(listId))));
            case ACRONYM_IGNORE -> dslContext.fetchExists(ACRONYM_IGNORE,
                    ACRONYM_IGNORE.WORKSPACE_ID.eq(workspaceId)
                            .and(ACRONYM_IGNORE.ID.eq(Integer.valueOf(listId))));
        };
    }

    /** Inserts a new guide and its list links, returning its generated id and UUID. */
    public StyleGuideKey insert(int workspaceId, StyleGuideUpdate guide, String username) {
        // The generated id and UUID come back from the RETURNING clause; fetchSingle fails if no
        // row is returned.
        StyleGuideKey key = dslContext.insertInto(STYLE_GUIDE)
                .set(STYLE_GUIDE.WORKSPACE_ID, workspaceId)
                .set(STYLE_GUIDE.NAME, guide.name())
                .set(STYLE_GUIDE.DESCRIPTION, guide.description())
                .set(STYLE_GUIDE.DOCUMENT_LANGUAGE, guide.language().name())
                .set(STYLE_GUIDE.CREATED_BY, username)
                .set(STYLE_GUIDE.UPDATED_BY, username)
                .returningResult(STYLE_GUIDE.ID, STYLE_GUIDE.STYLE_GUIDE_UUID)
                .fetchSingle(record -> new StyleGuideKey(record.value1(), record.value2()));
        // Links are written after the guide row because they need its generated id.
        replaceLinks(key.id(), guide.lists());
        return key;
    }

    /** Overwrites a guide's scalars, releases its lock and fully replaces its list links. */
    public void update(int styleGuideId, StyleGuideUpdate update, String username) {
        // The row is found by id alone, with no workspace check, and saving clears the edit lock
        // as part of the same update.
        dslContext.update(STYLE_GUIDE)
                .set(STYLE_GUIDE.NAME, update.name())
                .set(STYLE_GUIDE.DESCRIPTION, update.description())
                .set(STYLE_GUIDE.DOCUMENT_LANGUAGE, update.language().name())
                .set(STYLE_GUIDE.UPDATED_BY, username)
                .set(STYLE_GUIDE.UPDATED_ON, OffsetDateTime.now())
                .set(STYLE_GUIDE.LOCKED, false)
                .setNull(STYLE_GUIDE.LOCKED_BY)
                .where(STYLE_GUIDE.ID.eq(styleGuideId))
                .execute();
        // Links are replaced wholesale, so any list absent from the update is detached.
        replaceLinks(styleGuideId, update.lists());
    }

    /**
     * One delete-then-insert pass per list type; a null list in StyleGuideListIds throws when its
     * size is checked.
     */
    private void replaceLinks(int styleGuideId, StyleGuideListIds lists) {
        replaceLinks(styleGuideId, StyleGuideListLinkTable.WATCHWORD, lists.watchwordListIds());
        replaceLinks(styleGuideId, StyleGuideListLinkTable.READABILITY_IGNORE, lists.readabilityIgnoreListIds());
        replaceLinks(styleGuideId, StyleGuideListLinkTable.HYPHENATION_EXCEPTION, lists.hyphenationExceptionListIds());
        replaceLinks(styleGuideId, StyleGuideListLinkTable.ACRONYM_IGNORE, lists.acronymIgnoreListIds());
    }

    /**
     * Generic over the list id type (UUID for watchwords, Integer for the rest) so one routine
     * serves every link table.
     */
    private <T> void replaceLinks(int styleGuideId, StyleGuideListLinkTable<T> link, List<T> listIds) {
        // Existing links are removed first, so duplicates from earlier saves never accumulate.
        deleteLinks(styleGuideId, link);
        // An empty list only deletes; there are no rows to build an insert from.
        if (listIds.isEmpty()) {
            return;
        }
        // Builds one multi-row INSERT; each forEach call appends a VALUES row, for example ids [3,
        // 8] give two rows (guide, 3) and (guide, 8).
        InsertValuesStep2<?, Integer, T> insert = dslContext.insertInto(link.table(), link.styleGuideId(), link.listId());
        listIds.forEach(listId -> insert.values(styleGuideId, listId));
        insert.execute();
    }

    /**
     * Removes every link of one type for the guide, whatever list it points to.
     */
    private void deleteLinks(int styleGuideId, StyleGuideListLinkTable<?> link) {
        dslContext.deleteFrom(link.table())
                .where(link.styleGuideId().eq(styleGuideId))
                .execute();
    }

    /**
     * The workspace's guides linked to one list, ordered by name, each flagged with whether it also
     * links other lists of the same type.
     */
    public List<TermListGuideRef> findGuidesUsingList(int workspaceId, StyleGuideListType type, String listId) {
        // The link table is chosen from the type, so one query shape serves every list type.
        StyleGuideListLinkTable<?> link = StyleGuideListLinkTable.of(type);
        // The third column is a correlated subquery per row comparing against this row's linked
        // list id; the join and hasList filter keep only guides linked to listId.
        return dslContext.select(STYLE_GUIDE.STYLE_GUIDE_UUID, STYLE_GUIDE.NAME,
                        usesOtherLists(link))
                .from(STYLE_GUIDE)
                .join(link.table()).on(link.styleGuideId().eq(STYLE_GUIDE.ID))
                .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .and(link.hasList(listId))
                .orderBy(lower(STYLE_GUIDE.NAME))
                .fetch(record -> new TermListGuideRef(
                        record.value1(), record.value2(), record.value3()));
    }

    /**
     * The workspace's guides linking lists of the given type, grouped by the id of each linked list
     * and ordered by name within each group.
     */
    public Map<String, List<TermListGuideRef>> findGuidesByList(int workspaceId, StyleGuideListType type) {
        StyleGuideListLinkTable<?> link = StyleGuideListLinkTable.of(type);
        // Selecting the link's list id lets the rows be grouped per list after fetching.
        return dslContext.select(link.listId(),
                        STYLE_GUIDE.STYLE_GUIDE_UUID, STYLE_GUIDE.NAME, usesOtherLists(link))
                .from(STYLE_GUIDE)
                .join(link.table()).on(link.styleGuideId().eq(STYLE_GUIDE.ID))
                .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .orderBy(lower(STYLE_GUIDE.NAME))
                .fetch().stream()
                .collect(Collectors.groupingBy(row -> row.value1().toString(),
                        Collectors.mapping(
                                row -> new TermListGuideRef(row.value2(), row.value3(), row.value4()),
                                Collectors.toList())));
    }

    /** Whether the guide also links a list of this type other than the row's own. */
    private static <T> Field<Boolean> usesOtherLists(StyleGuideListLinkTable<T> link) {
        // Correlates to the outer row's own list id, so a guide linking lists 3 and 5 is flagged
        // true on both rows.
        return DSL.field(hasListOtherThan(link, link.listId()));
    }

    /**
     * Whether a list is attached to any of the workspace's guides locked by someone other than
     * {@code username}, taking row locks on the matched guides.
     */
    public boolean isListUsedByGuideLockedByAnother(int workspaceId, StyleGuideListType type, String listId, String username) {
        // Used before changing a list, to detect guides another user is editing.
        StyleGuideListLinkTable<?> link = StyleGuideListLinkTable.of(type);
        // LOCKED_BY IS NULL is tested explicitly because ne(username) on a null column is not true
        // in SQL; forUpdate().of(STYLE_GUIDE) limits row locks to the guide table, leaving link
        // rows unlocked.
        return dslContext.fetchExists(dslContext.selectOne()
                .from(STYLE_GUIDE)
                .join(link.table()).on(link.styleGuideId().eq(STYLE_GUIDE.ID))
                .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .and(link.hasList(listId))
                .and(STYLE_GUIDE.LOCKED.isTrue())
                .and(STYLE_GUIDE.LOCKED_BY.isNull().or(STYLE_GUIDE.LOCKED_BY.ne(username)))
                .forUpdate()
                .of(STYLE_GUIDE));
    }

    /**
     * Detaches a list from the workspace's guides. Guides left with no other list of that type are
     * attached to {@code replacementListId} instead, if one is given; a null {@code replacementListId}
     * simply detaches. The affected guides' {@code updated_on}/{@code updated_by} are refreshed.
     */
    public void replaceList(int workspaceId, StyleGuideListType type, String listId,
                            String replacementListId, String username) {
        // Resolves the type to its link table and hands off to the generic version so the ids are
        // parsed to the right Java type.
        replaceList(workspaceId, StyleGuideListLinkTable.of(type), listId, replacementListId, username);
    }

    private <T> void replaceList(int workspaceId, StyleGuideListLinkTable<T> link, String listId,
                                 String replacementListId, String username) {
        // The string id is converted to the link table's id type; a malformed id throws before any
        // change is made.
        T replacedId = link.parse(listId);
        // Collects the guides in this workspace that currently link the list being replaced; they
        // are the only rows touched below.
        List<Integer> guideIds = dslContext.select(link.styleGuideId())
                .from(link.table())
                .join(STYLE_GUIDE).on(STYLE_GUIDE.ID.eq(link.styleGuideId()))
                .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .and(link.listId().eq(replacedId))
                .fetch(link.styleGuideId());
        // No linked guides means nothing to detach and no timestamps to refresh.
        if (guideIds.isEmpty()) {
            return;
        }
        // A null replacement means detach only.
        T replacementId = replacementListId == null ? null : link.parse(replacementListId);
        // Runs before the delete, but its check ignores replacedId, so the result does not depend
        // on the order. Example: guide A links lists 5 and 7, guide B links only 5; replacing 5
        // with 9 adds 9 to B only.
        if (replacementId != null) {
            addToGuidesWithNoOtherList(link, guideIds, replacedId, replacementId);
        }
        // When replacement equals the replaced id, the link is kept instead of being deleted; with
        // a null replacement, equals is false and the link is removed.
        if (!replacedId.equals(replacementId)) {
            dslContext.deleteFrom(link.table())
                    .where(link.styleGuideId().in(guideIds))
                    .and(link.listId().eq(replacedId))
                    .execute();
        }
        // Refreshes audit columns on every affected guide, including those whose link was kept.
        dslContext.update(STYLE_GUIDE)
                .set(STYLE_GUIDE.UPDATED_ON, OffsetDateTime.now())
                .set(STYLE_GUIDE.UPDATED_BY, username)
                .where(STYLE_GUIDE.ID.in(guideIds))
                .execute();
    }

    private <T> void addToGuidesWithNoOtherList(StyleGuideListLinkTable<T> link, List<Integer> guideIds,
                                                T replacedId, T replacementId) {
        // INSERT ... SELECT adds the replacement to each listed guide that has no other list of
        // this type besides the one being replaced; an insert that conflicts with an existing row
        // is skipped.
        dslContext.insertInto(link.table(), link.styleGuideId(), link.listId())
                .select(select(STYLE_GUIDE.ID, val(replacementId, link.listId()))
                        .from(STYLE_GUIDE)
                        .where(STYLE_GUIDE.ID.in(guideIds))
                        .andNot(hasListOtherThan(link, val(replacedId, link.listId()))))
                .onConflictDoNothing()
                .execute();
    }

    /** One count per list type in the workspace. */
    public Map<StyleGuideListType, Integer> countLists(int workspaceId) {
        // EnumMap keeps the result in the enum's declared order of types.
        Map<StyleGuideListType, Integer> counts = new EnumMap<>(StyleGuideListType.class);
        for (StyleGuideListType type : StyleGuideListType.values()) {
            counts.put(type, countListsOfType(workspaceId, type));
        }
        return counts;
    }

    private int countListsOfType(int workspaceId, StyleGuideListType type) {
        // Watchword lists live in WATCH_WORD_LISTS and are counted directly rather than through
        // TermListTable.
        if (type == StyleGuideListType.WATCHWORD) {
            return dslContext.fetchCount(WATCH_WORD_LISTS, WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId));
        }
        // The remaining types share a column layout exposed by TermListTable, so one count query
        // fits them all.
        TermListTable t = TermListTable.of(type);
        return dslContext.fetchCount(t.table(), t.workspaceId().eq(workspaceId));
    }

    /** The workspace's default list of each type, where one exists. */
    public List<StyleGuideListUsage> findDefaultListUsages(int workspaceId) {
        // Types without a default list yield an empty Optional and drop out, so the result may
        // hold fewer than one entry per type.
        return Arrays.stream(StyleGuideListType.values())
                .flatMap(type -> findDefaultListUsage(workspaceId, type).stream())
                .toList();
    }

    /**
     * Returns the list flagged as default for one type, with its name and term count.
     */
    private Optional<StyleGuideListUsage> findDefaultListUsage(int workspaceId, StyleGuideListType type) {
        if (type == StyleGuideListType.WATCHWORD) {
            // WATCHWORD_TERM_COUNT is evaluated per row from the list's JSON categories.
            return dslContext.select(WATCH_WORD_LISTS.WATCH_WORD_LIST_ID, WATCH_WORD_LISTS.NAME, WATCHWORD_TERM_COUNT)
                    .from(WATCH_WORD_LISTS)
                    .where(WATCH_WORD_LISTS.WORKSPACE_ID.eq(workspaceId))
                    .and(WATCH_WORD_LISTS.DEFAULT_LIST.isTrue())
                    .fetchOptional(r -> toListUsage(type, r.value1(), r.value2(), r.value3()));
        }
        // Same query for the term-list types, using the table's own id, name, default flag and
        // term-count columns.
        TermListTable t = TermListTable.of(type);
        return dslContext.select(t.id(), t.name(), t.termCount())
                .from(t.table())
                .where(t.workspaceId().eq(workspaceId))
                .and(t.isDefault().isTrue())
                .fetchOptional(r -> toListUsage(type, r.value1(), r.value2(), r.value3()));
    }

    /** The guide's summary by UUID, scoped to the workspace. */
    public Optional<IdentifiedStyleGuideSummary> findSummary(int workspaceId, UUID styleGuideUuid) {
        // A UUID that exists in another workspace yields empty, since the workspace filter is
        // always applied.
        return findIdentifiedSummary(workspaceId, STYLE_GUIDE.STYLE_GUIDE_UUID.eq(styleGuideUuid));
    }

    /** The guide's summary by numeric id, scoped to the workspace. */
    public Optional<IdentifiedStyleGuideSummary> findSummary(int workspaceId, int styleGuideId) {
        return findIdentifiedSummary(workspaceId, STYLE_GUIDE.ID.eq(styleGuideId));
    }

    /**
     * Like {@link #findSummary(int, UUID)} but takes a {@code FOR KEY SHARE} lock on the guide's row,
     * so it cannot be deleted concurrently while the lock is held.
     */
    public Optional<IdentifiedStyleGuideSummary> findSummaryForKeyShare(int workspaceId, UUID styleGuideUuid) {
        // Only the guide row is locked; the list usages are then loaded by toIdentifiedSummary
        // with ordinary reads.
        return dslContext.select(STYLE_GUIDE.fields())
                .from(STYLE_GUIDE)
                .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .and(STYLE_GUIDE.STYLE_GUIDE_UUID.eq(styleGuideUuid))
                .forKeyShare()
                .fetchOptional()
                .map(this::toIdentifiedSummary);
    }

    /** The guide's numeric id by UUID, scoped to the workspace. */
    public Optional<Integer> findId(int workspaceId, UUID styleGuideUuid) {
        return dslContext.select(STYLE_GUIDE.ID)
                .from(STYLE_GUIDE)
                .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .and(STYLE_GUIDE.STYLE_GUIDE_UUID.eq(styleGuideUuid))
                .fetchOptional(STYLE_GUIDE.ID);
    }

    /** The current names of the workspace's guides among the given UUIDs; unknown UUIDs are absent. */
    public Map<UUID, String> findNames(int workspaceId, Set<UUID> styleGuideUuids) {
        return dslContext.select(STYLE_GUIDE.STYLE_GUIDE_UUID, STYLE_GUIDE.NAME)
                .from(STYLE_GUIDE)
                .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .and(STYLE_GUIDE.STYLE_GUIDE_UUID.in(styleGuideUuids))
                .fetchMap(STYLE_GUIDE.STYLE_GUIDE_UUID, STYLE_GUIDE.NAME);
    }

    /**
     * Shared by both findSummary overloads; identifiedBy selects the guide and the workspace
     * filter is added on top.
     */
    private Optional<IdentifiedStyleGuideSummary> findIdentifiedSummary(int workspaceId, Condition identifiedBy) {
        return dslContext.select(STYLE_GUIDE.fields())
                .from(STYLE_GUIDE)
                .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .and(identifiedBy)
                .fetchOptional()
                .map(this::toIdentifiedSummary);
    }

    /**
     * Wraps the single row in a list to reuse the batch summary builder, which runs one usage
     * query per list type for this one guide.
     */
    private IdentifiedStyleGuideSummary toIdentifiedSummary(org.jooq.Record guideRow) {
        return new IdentifiedStyleGuideSummary(
                guideRow.get(STYLE_GUIDE.ID),
                toSummaries(List.of(guideRow)).get(0));
    }

    /** Every guide in the workspace with its linked lists, oldest first. */
    public List<StyleGuideSummary> findSummaries(int workspaceId) {
        // Ordering by id after created_on gives a stable order when two guides share a creation
        // timestamp.
        return toSummaries(dslContext.select(STYLE_GUIDE.fields())
                .from(STYLE_GUIDE)
                .where(STYLE_GUIDE.WORKSPACE_ID.eq(workspaceId))
                .orderBy(STYLE_GUIDE.CREATED_ON.asc(), STYLE_GUIDE.ID.asc())
                .fetch());
    }

    /**
     * Builds summaries for many guides with one usage query per list type in total, not one per
     * guide.
     */
    private List<StyleGuideSummary> toSummaries(List<? extends org.jooq.Record> guideRows) {
        List<Integer> guideIds = guideRows.stream()
                .map(row -> row.get(STYLE_GUIDE.ID))
                .toList();

        // Map from type to guide id to that guide's lists of that type.
        Map<StyleGuideListType, Map<Integer, List<StyleGuideListUsage>>> usagesByType = new EnumMap<>(StyleGuideListType.class);
        // Skipped when there are no guides, since an IN over no ids has nothing to match;
        // toSummary then falls back to empty maps.
        if (!guideIds.isEmpty()) {
            for (StyleGuideListType type : StyleGuideListType.values()) {
                usagesByType.put(type, findListUsages(type, guideIds));
            }
        }
        // Keeps the input row order, so findSummaries stays oldest first.
        return guideRows.stream()
                .map(row -> toSummary(row, usagesByType))
                .toList();
    }

    /**
     * Picks the link table and list columns for the type, then runs the shared usage query.
     */
    private Map<Integer, List<StyleGuideListUsage>> findListUsages(StyleGuideListType type, Collection<Integer> guideIds) {
        if (type == StyleGuideListType.WATCHWORD) {
            return findListUsages(type, guideIds, StyleGuideListLinkTable.WATCHWORD,
                    new ListColumns<>(WATCH_WORD_LISTS, WATCH_WORD_LISTS.WATCH_WORD_LIST_ID,
                            WATCH_WORD_LISTS.WORKSPACE_ID, WATCH_WORD_LISTS.NAME, WATCHWORD_TERM_COUNT));
        }
        TermListTable t = TermListTable.of(type);
        return findListUsages(type, guideIds, termListLink(type),
                new ListColumns<>(t.table(), t.id(), t.workspaceId(), t.name(), t.termCount()));
    }

    /**
     * Joins link rows to their guide and list, and groups the usages by guide id.
     */
    private <T> Map<Integer, List<StyleGuideListUsage>> findListUsages(StyleGuideListType type,
                                                                       Collection<Integer> guideIds,
                                                                       StyleGuideListLinkTable<T> link,
                                                                       ListColumns<T> list) {
        // The list must also belong to the guide's own workspace; a link pointing at another
        // workspace's list produces no row. Guides with no links get no map entry.
        return dslContext.select(link.styleGuideId(), list.id(), list.name(), list.termCount())
                .from(link.table())
                .join(STYLE_GUIDE).on(STYLE_GUIDE.ID.eq(link.styleGuideId()))
                .join(list.table()).on(list.id().eq(link.listId())
                        .and(list.workspaceId().eq(STYLE_GUIDE.WORKSPACE_ID)))
                .where(link.styleGuideId().in(guideIds))
                .fetch()
                .stream()
                .collect(Collectors.groupingBy(Record4::value1,
                        Collectors.mapping(row -> toListUsage(type, row.value2(), row.value3(), row.value4()),
                                Collectors.toList())));
    }

    /**
     * Maps a term-list type to its link table, whose list ids are integers.
     */
    private static StyleGuideListLinkTable<Integer> termListLink(StyleGuideListType type) {
        return switch (type) {
            // Watchword links use UUID ids and are handled by findListUsages before reaching here.
            case WATCHWORD -> throw new IllegalArgumentException("Watchword lists are not term lists");
            case READABILITY_IGNORE -> StyleGuideListLinkTable.READABILITY_IGNORE;
            case HYPHENATION_EXCEPTION -> StyleGuideListLinkTable.HYPHENATION_EXCEPTION;
            case ACRONYM_IGNORE -> StyleGuideListLinkTable.ACRONYM_IGNORE;
        };
    }

    /**
     * Converts one guide row plus the batched usages into the response summary.
     */
    private StyleGuideSummary toSummary(org.jooq.Record row,
                                        Map<StyleGuideListType, Map<Integer, List<StyleGuideListUsage>>> usagesByType) {
        // Key into the usage maps; a guide absent from them gets an empty list for that type.
        Integer guideId = row.get(STYLE_GUIDE.ID);
        return StyleGuideSummary.builder()
                .id(row.get(STYLE_GUIDE.STYLE_GUIDE_UUID))
                .name(row.get(STYLE_GUIDE.NAME))
                .description(row.get(STYLE_GUIDE.DESCRIPTION))
                .defaultGuide(row.get(STYLE_GUIDE.IS_DEFAULT))
                .language(DocumentLanguageOption.of(DocumentLanguage.fromStoredValue(
                        row.get(STYLE_GUIDE.DOCUMENT_LANGUAGE))))
                .updatedBy(row.get(STYLE_GUIDE.UPDATED_BY))
                .updatedOn(row.get(STYLE_GUIDE.UPDATED_ON))
                .lists(Arrays.stream(StyleGuideListType.values())
                        .flatMap(type -> usagesByType.getOrDefault(type, Map.of())
                                .getOrDefault(guideId, List.of()).stream()
                                .sorted(Comparator.comparing(
                                        list -> list.getName().toLowerCase(ROOT))))
                        .toList())
                .build();
    }

    /**
     * The id is taken as Object because watchword ids are UUIDs and the others integers; both
     * become strings. A null term count becomes 0.
     */
    private static StyleGuideListUsage toListUsage(StyleGuideListType type, Object listId, String name, Integer termCount) {
        return StyleGuideListUsage.builder()
                .type(type)
                .id(listId.toString())
                .name(name)
                .termCount(Objects.requireNonNullElse(termCount, 0))
                .build();
    }

    /** A term list's count — coalesced because the array column is nullable. */
    private static Field<Integer> cardinality(Field<?> arrayField) {
        // cardinality of a null array is null in PostgreSQL, so the coalesce turns it into 0; an
        // array of three entries gives 3.
        return DSL.coalesce(DSL.field("cardinality({0})", Integer.class, arrayField), inline(0));
    }

    /**
     * Counts the JSON objects inside the terms array of every element of the categories array,
     * treating a non-array at either level as empty. Example: [{"terms":[{}, {}]}, {"terms":"x"}]
     * counts 2.
     */
    static final Field<Integer> WATCHWORD_TERM_COUNT = DSL.field(
            "(select count(*)::int from jsonb_array_elements(case jsonb_typeof({0}) when 'array' then {0} else '[]'::jsonb end) as category cross join lateral jsonb_array_elements(case jsonb_typeof(category -> 'terms') when 'array' then category -> 'terms' else '[]'::jsonb end) as term where jsonb_typeof(term) = 'object')",
            Integer.class,
            WATCH_WORD_LISTS.CATEGORIES);

    /**
     * Term counts for the readability and hyphenation lists are the lengths of their array
     * columns.
     */
    static final Field<Integer> READABILITY_IGNORE_TERM_COUNT = cardinality(READABILITY_CONFIGURATION.WHITELIST);
    static final Field<Integer> HYPHENATION_EXCEPTION_TERM_COUNT = cardinality(HYPHENATION_EXCEPTION_LIST.TERMS);

    /**
     * Unnests the array and counts entries whose ignoreWord is a string, number or boolean; an
     * entry with a missing, null, object or array ignoreWord is not counted.
     */
    static final Field<Integer> ACRONYM_IGNORE_TERM_COUNT = DSL.field(
            "(select count(*) from unnest({0}) as entry where jsonb_typeof(entry -> 'ignoreWord') in ('string', 'number', 'boolean'))::int",
            Integer.class,
            ACRONYM_IGNORE.IGNORE_LIST);

    /**
     * Whether the current guide links a list of this type other than {@code listId}, checked
     * against an aliased copy of the link table.
     */
    private static <T> Condition hasListOtherThan(StyleGuideListLinkTable<T> link, Field<T> listId) {
        // The alias keeps this subquery's link table distinct from a link table already joined in
        // the outer query; STYLE_GUIDE.ID must come from the enclosing query.
        Table<?> otherLink = link.table().as("other_link");
        return DSL.exists(DSL.selectOne()
                .from(otherLink)
                .where(otherLink.field(link.styleGuideId()).eq(STYLE_GUIDE.ID))
                .and(otherLink.field(link.listId()).ne(listId)));
    }

    /** A list table with the columns the usage query reads from it. */
    private record ListColumns<T>(Table<?> table, Field<T> id, Field<Integer> workspaceId,
                                  Field<String> name, Field<Integer> termCount) {}
}
