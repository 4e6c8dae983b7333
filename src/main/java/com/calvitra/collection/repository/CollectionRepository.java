/*
 * Reads and writes rows of the collection table through jOOQ: creating, reading, renaming, moving,
 * deleting and locking collections. Reads made for a viewer pass through fieldsSeenBy and
 * viewableBy from CollectionAccessConditions, which add viewer-dependent columns and drop rows the
 * viewer may not see. The lock lives in the LOCKED and LOCKED_BY columns, and each lock method is
 * a single conditional UPDATE whose affected-row count reports success. The injected DSLContext is
 * the only state, shared by every method.
 */
package com.calvitra.collection.repository;

import static com.calvitra.collection.repository.CollectionAccessConditions.viewableBy;
import static com.calvitra.documentstore.db.tables.Collection.COLLECTION;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;
import static com.calvitra.documentstore.db.tables.Workspaces.WORKSPACES;

import com.calvitra.collection.domain.Collection;
import com.calvitra.collection.domain.CollectionStatus;
import com.calvitra.collection.domain.CollectionViewer;
import com.calvitra.collection.domain.CollectionVisibility;
import com.calvitra.collection.domain.OwnerMembership;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.SelectField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class CollectionRepository {
    /**
     * Set by the Lombok-generated constructor; every statement in the class runs through it.
     */
    private final DSLContext dslContext;


    /**
     * Defaults visibility to PRIVATE.
     */
    public Collection insertNewInProgressCollection(final String title, final int workspaceUserId) {
        return insertNewInProgressCollection(title, workspaceUserId, CollectionVisibility.PRIVATE);
    }

    public Collection insertNewInProgressCollection(final String title, final int workspaceUserId,
                                                    final CollectionVisibility visibility) {
        // One INSERT sets both owner and creator to the given user and fills CREATED_BY_NAME from
        // a scalar subquery, so the name is read in the same statement. If no workspace user has
        // that id, the subquery yields SQL NULL for the name. RETURNING hands back the stored row,
        // including generated columns, mapped into Collection.
        return dslContext.insertInto(COLLECTION)
                .set(COLLECTION.TITLE, title)
                .set(COLLECTION.DESCRIPTION, "")
                .set(COLLECTION.WORKSPACE_USER_ID, workspaceUserId)
                .set(COLLECTION.CREATED_BY_WORKSPACE_USER_ID, workspaceUserId)
                .set(COLLECTION.CREATED_BY_NAME, DSL
                        .select(WORKSPACE_USERS.USER_NAME)
                        .from(WORKSPACE_USERS)
                        .where(WORKSPACE_USERS.ID.eq(workspaceUserId)))
                .set(COLLECTION.VISIBILITY, visibility.name())
                .set(COLLECTION.STATUS, CollectionStatus.IN_PROGRESS.name())
                .set(COLLECTION.CREATED, OffsetDateTime.now())
                .returning()
                .fetchOne()
                .into(Collection.class);
    }

    /**
     * The affected-row count is discarded, so an unknown id does nothing and gives no signal.
     */
    public void updateCollectionStatus(final int collectionId, final CollectionStatus status) {
        dslContext.update(COLLECTION)
                .set(COLLECTION.STATUS, status.name())
                .where(COLLECTION.ID.eq(collectionId))
                .execute();
    }

    /**
     * Returns empty both when the id does not exist and when viewableBy filters the row out, so
     * callers cannot tell the two cases apart.
     */
    public Optional<Collection> getCollectionById(final int collectionId, final CollectionViewer viewer) {
        return dslContext.select(fieldsSeenBy(viewer))
                .from(COLLECTION)
                .where(COLLECTION.ID.eq(collectionId))
                .and(viewableBy(viewer))
                .fetchOptionalInto(Collection.class);
    }

    /**
     * Newest LAST_UPDATED comes first, and ID descending breaks ties so rows with equal timestamps
     * keep a stable order.
     */
    public List<Collection> getCollectionsForUser(final CollectionViewer viewer) {
        return dslContext.select(fieldsSeenBy(viewer))
                .from(COLLECTION)
                .where(viewableBy(viewer))
                .orderBy(COLLECTION.LAST_UPDATED.desc(), COLLECTION.ID.desc())
                .fetchInto(Collection.class);
    }

    // All collection columns plus the viewer-dependent can_edit flag, aliased so it
    // maps onto Collection.
    private static List<SelectField<?>> fieldsSeenBy(final CollectionViewer viewer) {
        // Copied into an ArrayList because the List.of view is immutable, and the adds below would
        // throw UnsupportedOperationException.
        final List<SelectField<?>> fields = new ArrayList<>(List.of(COLLECTION.fields()));
        fields.add(CollectionAccessConditions.canEdit(viewer.workspaceUserId()).as("can_edit"));
        // same for the viewer-dependent hidden-from-workspace flag
        fields.add(CollectionAccessConditions.hiddenFromWorkspace(viewer.localFileSharingAllowed())
                .as("hidden_from_workspace"));
        return fields;
    }

    /**
     * True only if a row was removed; an unknown id gives false.
     */
    public boolean deleteCollection(final int collectionId) {
        return dslContext.deleteFrom(COLLECTION)
                .where(COLLECTION.ID.eq(collectionId))
                .execute() > 0;
    }

    /**
     * Titles are unique per owning workspace user, not across all users, so two owners may each
     * have a collection with the same title.
     */
    public boolean collectionNameExistsForUser(final String collectionName, final int workspaceUserId) {
        return dslContext.fetchExists(
                dslContext.selectFrom(COLLECTION)
                        .where(COLLECTION.TITLE.eq(collectionName))
                        .and(COLLECTION.WORKSPACE_USER_ID.eq(workspaceUserId))
        );
    }

    /**
     * Excludes the collection being edited, so keeping its own title is not a clash. For example,
     * collection 7 titled "Q1" saved again as "Q1" gives false, while another collection of the
     * same owner titled "Q1" gives true.
     */
    public boolean collectionNameExistsForUserExcludingCollection(
            final String collectionName, final int workspaceUserId, final int collectionId) {
        return dslContext.fetchExists(
                dslContext.selectFrom(COLLECTION)
                        .where(COLLECTION.TITLE.eq(collectionName))
                        .and(COLLECTION.ID.notEqual(collectionId))
                        .and(COLLECTION.WORKSPACE_USER_ID.eq(workspaceUserId))
        );
    }

    /**
     * Also stamps LAST_UPDATED and LAST_UPDATED_BY, which getCollectionsForUser sorts on. rename
     * and the status updates leave those columns alone and so do not move a collection in that
     * listing.
     */
    public void updateDetails(final int collectionId, final String collectionName,
                              final CollectionVisibility visibility, final int editedBy) {
        dslContext.update(COLLECTION)
                .set(COLLECTION.TITLE, collectionName)
                .set(COLLECTION.VISIBILITY, visibility.name())
                .set(COLLECTION.LAST_UPDATED, OffsetDateTime.now())
                .set(COLLECTION.LAST_UPDATED_BY, editedBy)
                .where(COLLECTION.ID.eq(collectionId))
                .execute();
    }

    // Workspaces in which the user (matched case-insensitively) owns at least one collection.
    // DISTINCT collapses the join to one row per workspace; ordered by workspace name.
    public List<OwnerMembership> findOwnerMemberships(final String userName) {
        // Both sides are lower-cased, so "Ann" matches a stored "ANN". record.value1() to value3()
        // follow the select order: workspace id, workspace name, workspace user id.
        return dslContext
                .selectDistinct(
                        WORKSPACES.ID,
                        WORKSPACES.WORKSPACE_NAME,
                        WORKSPACE_USERS.ID)
                .from(WORKSPACE_USERS)
                .join(WORKSPACES).on(WORKSPACES.ID.eq(WORKSPACE_USERS.WORKSPACE_ID))
                .join(COLLECTION).on(COLLECTION.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                .where(DSL.lower(WORKSPACE_USERS.USER_NAME).eq(userName.toLowerCase()))
                .orderBy(WORKSPACES.WORKSPACE_NAME)
                .fetch(record -> new OwnerMembership(
                        record.value1(), record.value2(), record.value3()));
    }

    /**
     * Returns only the owner's collections with exactly this visibility, sorted by title and then
     * id.
     */
    public List<Collection> findOwnedBy(final int workspaceUserId, final CollectionVisibility visibility) {
        return dslContext.selectFrom(COLLECTION)
                .where(COLLECTION.WORKSPACE_USER_ID.eq(workspaceUserId))
                .and(COLLECTION.VISIBILITY.eq(visibility.name()))
                .orderBy(COLLECTION.TITLE, COLLECTION.ID)
                .fetchInto(Collection.class);
    }

    // All collection titles owned by the workspace user, read in one query.
    public Set<String> titlesOwnedBy(final int workspaceUserId) {
        // The HashSet drops duplicate titles and loses the query's row order.
        return new HashSet<>(dslContext
                .select(COLLECTION.TITLE)
                .from(COLLECTION)
                .where(COLLECTION.WORKSPACE_USER_ID.eq(workspaceUserId))
                .fetch(COLLECTION.TITLE));
    }

    /**
     * Unlike updateDetails, this leaves LAST_UPDATED and LAST_UPDATED_BY unchanged.
     */
    public void rename(final int collectionId, final String title) {
        dslContext.update(COLLECTION)
                .set(COLLECTION.TITLE, title)
                .where(COLLECTION.ID.eq(collectionId))
                .execute();
    }

    /**
     * Only WORKSPACE-visible collections move; private ones stay with the original user. Returns
     * how many rows moved, which is 0 when the source user owns none.
     */
    public int transferWorkspaceCollections(final int fromWorkspaceUserId, final int toWorkspaceUserId) {
        return dslContext.update(COLLECTION)
                .set(COLLECTION.WORKSPACE_USER_ID, toWorkspaceUserId)
                .where(COLLECTION.WORKSPACE_USER_ID.eq(fromWorkspaceUserId))
                .and(COLLECTION.VISIBILITY.eq(CollectionVisibility.WORKSPACE.name()))
                .execute();
    }

    /**
     * Same effect as updateCollectionStatus(collectionId, IN_PROGRESS).
     */
    public void updateInProgressStatus(final int collectionId) {
        dslContext.update(COLLECTION)
                .set(COLLECTION.STATUS, CollectionStatus.IN_PROGRESS.name())
                .where(COLLECTION.ID.eq(collectionId))
                .execute();
    }

    /**
     * Re-entrant: succeeds when the row is unlocked or already held by the same username. The
     * check and the set happen in one UPDATE. Example: locked by "ann", then "bob" calls, the
     * WHERE matches 0 rows and the result is false; "ann" calling again matches 1 row and gets
     * true.
     */
    public boolean acquireLock(final int collectionId, final String username) {
        return dslContext.update(COLLECTION)
                .set(COLLECTION.LOCKED, true)
                .set(COLLECTION.LOCKED_BY, username)
                .where(COLLECTION.ID.eq(collectionId))
                .and(COLLECTION.LOCKED.isFalse().or(COLLECTION.LOCKED_BY.eq(username)))
                .execute() > 0;
    }

    /**
     * Only the current holder can release. An unlocked row or a lock held by another name matches
     * nothing and gives false.
     */
    public boolean releaseLock(final int collectionId, final String username) {
        return dslContext.update(COLLECTION)
                .set(COLLECTION.LOCKED, false)
                .setNull(COLLECTION.LOCKED_BY)
                .where(COLLECTION.ID.eq(collectionId))
                .and(COLLECTION.LOCKED.isTrue())
                .and(COLLECTION.LOCKED_BY.eq(username))
                .execute() > 0;
    }

    /**
     * Matches on LOCKED_BY alone, so every row naming this user is cleared whatever its LOCKED
     * flag.
     */
    public void releaseAllLocksHeldBy(final String username) {
        dslContext.update(COLLECTION)
                .set(COLLECTION.LOCKED, false)
                .setNull(COLLECTION.LOCKED_BY)
                .where(COLLECTION.LOCKED_BY.eq(username))
                .execute();
    }

    /**
     * Clears every lock. The WHERE limits the write to rows carrying any lock state, so rows that
     * are already clear are not rewritten.
     */
    public void resetAllLocks() {
        dslContext.update(COLLECTION)
                .set(COLLECTION.LOCKED, false)
                .setNull(COLLECTION.LOCKED_BY)
                .where(COLLECTION.LOCKED.isTrue().or(COLLECTION.LOCKED_BY.isNotNull()))
                .execute();
    }

    /**
     * Empty when the id is unknown or the row is not locked.
     */
    public Optional<String> findLockHolder(final int collectionId) {
        return dslContext.select(COLLECTION.LOCKED_BY)
                .from(COLLECTION)
                .where(COLLECTION.ID.eq(collectionId))
                .and(COLLECTION.LOCKED.isTrue())
                .fetchOptional(COLLECTION.LOCKED_BY);
    }

    /**
     * The inner join means a collection whose owner id has no matching workspace user is reported
     * as absent. It adds the owner's name as "username". Unlike getCollectionById, this applies no
     * viewer filter and adds no can_edit or hidden_from_workspace columns.
     */
    public Optional<Collection> findById(final int collectionId) {
        final Record row = dslContext
                .select(COLLECTION.fields())
                .select(WORKSPACE_USERS.USER_NAME.as("username"))
                .from(COLLECTION)
                .join(WORKSPACE_USERS).on(COLLECTION.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                .where(COLLECTION.ID.eq(collectionId))
                .fetchOne();

        // fetchOne returns null when no row matches, which becomes an empty Optional.
        return Optional.ofNullable(row).map(r -> r.into(Collection.class));
    }

    // Narrow sibling of findById that reads only the title
    public Optional<String> getCollectionNameById(final int collectionId) {
        // fetchOne returns null for a missing row, and a stored NULL title would look the same;
        // either case ends as an empty Optional.
        return Optional.ofNullable(dslContext.select(COLLECTION.TITLE)
                .from(COLLECTION)
                .where(COLLECTION.ID.eq(collectionId))
                .fetchOne(COLLECTION.TITLE));
    }
}
