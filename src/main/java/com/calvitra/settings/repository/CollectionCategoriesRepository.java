/*
 * The workspace's collection categories (table COLLECTION_CATEGORIES) and the links filing collections under them
 * (table COLLECTION_CATEGORIES_COLLECTION).
 */
package com.calvitra.settings.repository;

import static com.calvitra.documentstore.db.Tables.COLLECTION_CATEGORIES;
import static com.calvitra.documentstore.db.Tables.COLLECTION_CATEGORIES_COLLECTION;

import com.calvitra.settings.dto.CollectionCategory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@RequiredArgsConstructor
public class CollectionCategoriesRepository {

    /**
     * Every query runs on this jOOQ context; no method here opens its own transaction.
     */
    private final DSLContext dslContext;

    /** The categories a collection is filed under, in category order. */
    public List<CollectionCategory> getCategoriesOfCollection(int collectionId) {
        // Rows come from the link table joined to the categories, and each is built with the
        // all-args constructor as (id, typeName). A collection with no links gives an empty list.
        return dslContext.select(COLLECTION_CATEGORIES.ID, COLLECTION_CATEGORIES.TYPE_NAME)
                .from(COLLECTION_CATEGORIES_COLLECTION)
                .join(COLLECTION_CATEGORIES).on(COLLECTION_CATEGORIES.ID.eq(COLLECTION_CATEGORIES_COLLECTION.COLLECTION_CATEGORIES_ID))
                .where(COLLECTION_CATEGORIES_COLLECTION.COLLECTION_ID.eq(collectionId))
                .orderBy(COLLECTION_CATEGORIES.ID)
                .fetch(row -> new CollectionCategory(row.value1(), row.value2()));
    }

    /**
     * Links the collection to the given categories; ids that are not categories of the collection's workspace
     * are not linked.
     */
    public void insertLinks(int workspaceId, int collectionId, Collection<Integer> categoryIds) {
        // Returns before any query when there is nothing to link, which also avoids an empty IN
        // list. A null collection throws NullPointerException here.
        if (categoryIds.isEmpty()) {
            return;
        }
        // Keeps only ids that exist in this workspace, with each category returned once. For
        // example, [3, 3, 9] with 9 from another workspace links only 3, and only once.
        List<Integer> valid = dslContext.select(COLLECTION_CATEGORIES.ID)
                .from(COLLECTION_CATEGORIES)
                .where(COLLECTION_CATEGORIES.WORKSPACE_ID.eq(workspaceId))
                .and(COLLECTION_CATEGORIES.ID.in(categoryIds))
                .fetch(COLLECTION_CATEGORIES.ID);
        for (Integer categoryId : valid) {
            // One insert per valid id. A row that conflicts with an existing link is skipped
            // instead of failing, so repeating the call adds nothing new.
            dslContext.insertInto(COLLECTION_CATEGORIES_COLLECTION)
                    .set(COLLECTION_CATEGORIES_COLLECTION.COLLECTION_ID, collectionId)
                    .set(COLLECTION_CATEGORIES_COLLECTION.COLLECTION_CATEGORIES_ID, categoryId)
                    .onConflictDoNothing()
                    .execute();
        }
    }

    /**
     * Removes every link of the collection; the categories themselves are left unchanged.
     */
    public void deleteLinks(int collectionId) {
        dslContext.deleteFrom(COLLECTION_CATEGORIES_COLLECTION)
                .where(COLLECTION_CATEGORIES_COLLECTION.COLLECTION_ID.eq(collectionId))
                .execute();
    }

    /** With lock false, releases every category lock the user holds. */
    public void updateAllLocksForUser(boolean lock, String username) {
        // Sets LOCKED to the given value on every category last updated by this user, in all
        // workspaces at once.
        dslContext.update(COLLECTION_CATEGORIES)
                .set(COLLECTION_CATEGORIES.LOCKED, lock)
                .where(COLLECTION_CATEGORIES.UPDATED_BY.eq(username))
                .execute();
    }

    /** Clears every category lock in every workspace (start-up). */
    public void resetAllLocks() throws SQLException {
        // Any failure is logged at info level with its message only, then replaced by an
        // SQLException that does not carry the original cause.
        try {
            dslContext.update(COLLECTION_CATEGORIES)
                    .set(COLLECTION_CATEGORIES.LOCKED, false)
                    .execute();
        } catch (Exception e) {
            log.info(e.getMessage());
            throw new SQLException("There was a problem resetting all collection category locks");
        }
    }
}
