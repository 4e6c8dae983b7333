/*
 * The links between watchword lists and the workspace's watchword list categories (table
 * WATCHWORD_LIST_CATEGORIES_LIST), both sides by their integer keys.
 */
package com.calvitra.watchwords.repository;

import static com.calvitra.documentstore.db.Tables.WATCHWORD_LIST_CATEGORIES;
import static com.calvitra.documentstore.db.Tables.WATCHWORD_LIST_CATEGORIES_LIST;

import com.calvitra.watchwords.dto.WatchWordListResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Runs jOOQ statements on the link table; every argument is an integer row key, never the UUIDs
 * the API exposes.
 */
@Repository
@RequiredArgsConstructor
public class WatchwordListCategoriesListRepository {

    private final DSLContext dslContext;

    /** The categories of each given list, keyed by the list's integer key; lists without links are absent. */
    public Map<Integer, List<WatchWordListResponse.WatchWordListType>> getCategoriesByWatchWordListIds(
            Collection<Integer> listInternalIds) {
        // A null or empty collection returns an empty immutable map without querying, so no IN
        // clause with no values is built.
        if (listInternalIds == null || listInternalIds.isEmpty()) {
            return Map.of();
        }
        // Joins each link to its category row to get the category UUID and type name, then groups
        // the rows by list key. The ascending category-key order is kept within each list's types,
        // for example list 7 linked to categories 3 and 1 maps to [1, 3].
        return dslContext.select(WATCHWORD_LIST_CATEGORIES_LIST.WATCH_WORD_LIST_ID,
                        WATCHWORD_LIST_CATEGORIES.WATCH_WORD_LIST_CAT_ID, WATCHWORD_LIST_CATEGORIES.TYPE_NAME)
                .from(WATCHWORD_LIST_CATEGORIES_LIST)
                .join(WATCHWORD_LIST_CATEGORIES)
                .on(WATCHWORD_LIST_CATEGORIES.ID.eq(WATCHWORD_LIST_CATEGORIES_LIST.WATCHWORD_LIST_CATEGORIES_ID))
                .where(WATCHWORD_LIST_CATEGORIES_LIST.WATCH_WORD_LIST_ID.in(listInternalIds))
                .orderBy(WATCHWORD_LIST_CATEGORIES.ID.asc())
                .fetch()
                .stream()
                .collect(Collectors.groupingBy(row -> row.value1(),
                        Collectors.mapping(row -> new WatchWordListResponse.WatchWordListType(row.value2(), row.value3()),
                                Collectors.toList())));
    }

    /**
     * Returns the category integer keys linked to one list; the result is empty when the list has
     * no links.
     */
    public List<Integer> getCategoryInternalIdsByListInternalId(int listInternalId) {
        return dslContext.select(WATCHWORD_LIST_CATEGORIES_LIST.WATCHWORD_LIST_CATEGORIES_ID)
                .from(WATCHWORD_LIST_CATEGORIES_LIST)
                .where(WATCHWORD_LIST_CATEGORIES_LIST.WATCH_WORD_LIST_ID.eq(listInternalId))
                .fetch(WATCHWORD_LIST_CATEGORIES_LIST.WATCHWORD_LIST_CATEGORIES_ID);
    }

    /**
     * When the insert conflicts with an existing row, nothing is inserted and no error is raised,
     * so adding the same link twice does no harm.
     */
    public void persistNewLink(int categoryInternalId, int listInternalId) {
        dslContext.insertInto(WATCHWORD_LIST_CATEGORIES_LIST)
                .set(WATCHWORD_LIST_CATEGORIES_LIST.WATCHWORD_LIST_CATEGORIES_ID, categoryInternalId)
                .set(WATCHWORD_LIST_CATEGORIES_LIST.WATCH_WORD_LIST_ID, listInternalId)
                .onConflictDoNothing()
                .execute();
    }

    /**
     * Deletes just the one category and list pair; deleting a link that does not exist changes
     * nothing.
     */
    public void deleteLink(int categoryInternalId, int listInternalId) {
        dslContext.deleteFrom(WATCHWORD_LIST_CATEGORIES_LIST)
                .where(WATCHWORD_LIST_CATEGORIES_LIST.WATCHWORD_LIST_CATEGORIES_ID.eq(categoryInternalId))
                .and(WATCHWORD_LIST_CATEGORIES_LIST.WATCH_WORD_LIST_ID.eq(listInternalId))
                .execute();
    }

    /**
     * Removes every category link of one list, leaving the category rows themselves in place.
     */
    public void deleteLinksByListId(int listInternalId) {
        dslContext.deleteFrom(WATCHWORD_LIST_CATEGORIES_LIST)
                .where(WATCHWORD_LIST_CATEGORIES_LIST.WATCH_WORD_LIST_ID.eq(listInternalId))
                .execute();
    }

    /**
     * The collection must not be null; an empty one returns early, so no IN clause with no values
     * is sent.
     */
    public void deleteLinksByCategoryIds(Collection<Integer> categoryInternalIds) {
        if (categoryInternalIds.isEmpty()) {
            return;
        }
        dslContext.deleteFrom(WATCHWORD_LIST_CATEGORIES_LIST)
                .where(WATCHWORD_LIST_CATEGORIES_LIST.WATCHWORD_LIST_CATEGORIES_ID.in(categoryInternalIds))
                .execute();
    }
}
