/*
 * Reads and writes requirement types with jOOQ, and every query except the two bulk lock methods
 * is filtered by workspace id. A type is soft-deleted by setting ARCHIVED, optionally with a
 * MERGED_INTO_ID. repointRequirements and retargetMerges move references from one type id to
 * another. Those two calls and archive are independent statements, so the caller decides their
 * order. Locking reuses UPDATED_BY as the lock holder, which is the column updateAllLocksForUser
 * later matches on.
 */
package com.calvitra.proposaloutline.repository;

import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_REQUIREMENT;
import static com.calvitra.documentstore.db.Tables.REQUIREMENT_TYPE;
import static org.jooq.impl.DSL.lower;
import static org.jooq.impl.DSL.val;

import com.calvitra.documentstore.db.tables.pojos.RequirementType;
import com.calvitra.proposaloutline.dto.RequirementStatus;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class RequirementTypeRepository {

  /** Active-requirement usage counts for one requirement type. */
  public record Usage(int requirements, int outlines) {}

  /**
   * The only state; every method sends a single statement, or two for repointRequirements, through
   * this context.
   */
  private final DSLContext dslContext;

  /** Case-insensitive name lookup, including archived types. */
  public Optional<RequirementType> findByName(final int workspaceId, final String name) {
    // fetchOptionalInto throws if more than one row matches, so this relies on names being unique
    // per workspace when lowercased, the same key insertIfAbsent uses as its conflict target.
    return this.dslContext
        .selectFrom(REQUIREMENT_TYPE)
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(lower(REQUIREMENT_TYPE.NAME).eq(lower(val(name))))
        .fetchOptionalInto(RequirementType.class);
  }

  /**
   * An id that belongs to another workspace yields empty rather than the row.
   */
  public Optional<RequirementType> findById(final int workspaceId, final int id) {
    return this.dslContext
        .selectFrom(REQUIREMENT_TYPE)
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(REQUIREMENT_TYPE.ID.eq(id))
        .fetchOptionalInto(RequirementType.class);
  }

  /** Resolves requirement type ids to the rows. */
  public List<RequirementType> findByIds(final int workspaceId, final Collection<Integer> ids) {
    // Empty input returns an immutable empty list without a query. Ids with no row are simply
    // missing from the result, and the order is whatever the database returns.
    if (ids.isEmpty()) {
      return List.of();
    }
    return this.dslContext
        .selectFrom(REQUIREMENT_TYPE)
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(REQUIREMENT_TYPE.ID.in(ids))
        .fetchInto(RequirementType.class);
  }

  /** Active (non-archived) types, alphabetical. */
  public List<RequirementType> findActiveByWorkspace(final int workspaceId) {
    // Sorting on lower(NAME) puts "alpha" before "Beta", which a plain case-sensitive order would
    // not.
    return this.dslContext
        .selectFrom(REQUIREMENT_TYPE)
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(REQUIREMENT_TYPE.ARCHIVED.isFalse())
        .orderBy(lower(REQUIREMENT_TYPE.NAME))
        .fetchInto(RequirementType.class);
  }

  /** Counts all types in the workspace, including archived ones. */
  public int countByWorkspace(final int workspaceId) {
    return this.dslContext.fetchCount(REQUIREMENT_TYPE, REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId));
  }

  /** Inserts the type if absent; returns whether this call created it. */
  public boolean insertIfAbsent(
      final int workspaceId, final String name, final String colour, final String createdBy) {
    // ON CONFLICT on (WORKSPACE_ID, lower(NAME)) with DO NOTHING makes a second insert of "bid"
    // after "Bid" affect 0 rows and return false. PostgreSQL needs a unique index on exactly that
    // expression for this target.
    return this.dslContext
            .insertInto(REQUIREMENT_TYPE)
            .set(REQUIREMENT_TYPE.WORKSPACE_ID, workspaceId)
            .set(REQUIREMENT_TYPE.NAME, name)
            .set(REQUIREMENT_TYPE.COLOUR, colour)
            .set(REQUIREMENT_TYPE.CREATED_BY, createdBy)
            .onConflict(REQUIREMENT_TYPE.WORKSPACE_ID, lower(REQUIREMENT_TYPE.NAME))
            .doNothing()
            .execute()
        == 1;
  }

  public int insert(
      final int workspaceId, final String name, final String colour, final String createdBy) {
    // Unlike insertIfAbsent, a name clash is not absorbed here. RETURNING gives back the generated
    // id in the same round trip.
    return this.dslContext
        .insertInto(REQUIREMENT_TYPE)
        .set(REQUIREMENT_TYPE.WORKSPACE_ID, workspaceId)
        .set(REQUIREMENT_TYPE.NAME, name)
        .set(REQUIREMENT_TYPE.COLOUR, colour)
        .set(REQUIREMENT_TYPE.CREATED_BY, createdBy)
        .returning(REQUIREMENT_TYPE.ID)
        .fetchOne(REQUIREMENT_TYPE.ID);
  }

  /**
   * Does not check ARCHIVED, so archived types can be renamed too. The timestamp comes from the
   * application clock, not the database.
   */
  public void rename(final int workspaceId, final int id, final String name, final String updatedBy) {
    this.dslContext
        .update(REQUIREMENT_TYPE)
        .set(REQUIREMENT_TYPE.NAME, name)
        .set(REQUIREMENT_TYPE.UPDATED_BY, updatedBy)
        .set(REQUIREMENT_TYPE.LAST_UPDATED, OffsetDateTime.now())
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(REQUIREMENT_TYPE.ID.eq(id))
        .execute();
  }

  public void recolour(final int workspaceId, final int id, final String colour, final String updatedBy) {
    this.dslContext
        .update(REQUIREMENT_TYPE)
        .set(REQUIREMENT_TYPE.COLOUR, colour)
        .set(REQUIREMENT_TYPE.UPDATED_BY, updatedBy)
        .set(REQUIREMENT_TYPE.LAST_UPDATED, OffsetDateTime.now())
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(REQUIREMENT_TYPE.ID.eq(id))
        .execute();
  }

  /**
   * Unlike findByName, this matches only archived rows with the case-insensitive name.
   */
  public Optional<RequirementType> findArchivedByName(final int workspaceId, final String name) {
    return this.dslContext
        .selectFrom(REQUIREMENT_TYPE)
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(REQUIREMENT_TYPE.ARCHIVED.isTrue())
        .and(lower(REQUIREMENT_TYPE.NAME).eq(lower(val(name))))
        .fetchOptionalInto(RequirementType.class);
  }

  /**
   * A requirement can reference the type in two columns, so each gets its own update. A row
   * holding fromId in both columns has both changed.
   */
  public void repointRequirements(final int workspaceId, final int fromId, final int toId) {
    this.dslContext
        .update(PROPOSAL_OUTLINE_REQUIREMENT)
        .set(PROPOSAL_OUTLINE_REQUIREMENT.REQUIREMENT_TYPE_ID, toId)
        .where(PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
        .and(PROPOSAL_OUTLINE_REQUIREMENT.REQUIREMENT_TYPE_ID.eq(fromId))
        .execute();
    // Covers the AI-assigned type column, which the first update never touches.
    this.dslContext
        .update(PROPOSAL_OUTLINE_REQUIREMENT)
        .set(PROPOSAL_OUTLINE_REQUIREMENT.AI_REQUIREMENT_TYPE_ID, toId)
        .where(PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
        .and(PROPOSAL_OUTLINE_REQUIREMENT.AI_REQUIREMENT_TYPE_ID.eq(fromId))
        .execute();
  }

  /**
   * Keeps merge chains pointing at a live target. If type 5 was merged into 7, retargetMerges(w,
   * 7, 9) makes 5 point at 9.
   */
  public void retargetMerges(final int workspaceId, final int fromId, final int toId) {
    this.dslContext
        .update(REQUIREMENT_TYPE)
        .set(REQUIREMENT_TYPE.MERGED_INTO_ID, toId)
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(REQUIREMENT_TYPE.MERGED_INTO_ID.eq(fromId))
        .execute();
  }

  /** Soft-deletes the type, records the merge target (may be null) and clears its lock. */
  public void archive(
      final int workspaceId, final int id, final Integer mergedIntoId, final String updatedBy) {
    // A null mergedIntoId writes NULL. LOCKED is cleared so an archived type is not left held by
    // its last editor.
    this.dslContext
        .update(REQUIREMENT_TYPE)
        .set(REQUIREMENT_TYPE.ARCHIVED, true)
        .set(REQUIREMENT_TYPE.MERGED_INTO_ID, mergedIntoId)
        .set(REQUIREMENT_TYPE.LOCKED, false)
        .set(REQUIREMENT_TYPE.UPDATED_BY, updatedBy)
        .set(REQUIREMENT_TYPE.LAST_UPDATED, OffsetDateTime.now())
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(REQUIREMENT_TYPE.ID.eq(id))
        .execute();
  }

  public void revive(
      final int workspaceId, final int id, final String name, final String colour, final String createdBy) {
    // One timestamp is shared so CREATED_AT and LAST_UPDATED come out identical.
    final OffsetDateTime now = OffsetDateTime.now();
    // Reuses an archived row as if newly created. It clears the merge target, overwrites name,
    // colour and creation audit fields, and leaves LOCKED as it was.
    this.dslContext
        .update(REQUIREMENT_TYPE)
        .set(REQUIREMENT_TYPE.ARCHIVED, false)
        .setNull(REQUIREMENT_TYPE.MERGED_INTO_ID)
        .set(REQUIREMENT_TYPE.NAME, name)
        .set(REQUIREMENT_TYPE.COLOUR, colour)
        .set(REQUIREMENT_TYPE.CREATED_BY, createdBy)
        .set(REQUIREMENT_TYPE.CREATED_AT, now)
        .set(REQUIREMENT_TYPE.UPDATED_BY, createdBy)
        .set(REQUIREMENT_TYPE.LAST_UPDATED, now)
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(REQUIREMENT_TYPE.ID.eq(id))
        .execute();
  }

  public void unarchive(final int workspaceId, final int id) {
    // Only flips ARCHIVED. MERGED_INTO_ID, name and audit fields stay as they were, unlike revive.
    this.dslContext
        .update(REQUIREMENT_TYPE)
        .set(REQUIREMENT_TYPE.ARCHIVED, false)
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(REQUIREMENT_TYPE.ID.eq(id))
        .execute();
  }

  public void delete(final int workspaceId, final int id) {
    // Hard delete. Rows in PROPOSAL_OUTLINE_REQUIREMENT that still hold this id are not updated
    // here.
    this.dslContext
        .deleteFrom(REQUIREMENT_TYPE)
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(REQUIREMENT_TYPE.ID.eq(id))
        .execute();
  }

  /** Active-requirement counts per requirement type id, with distinct outline counts. */
  public Map<Integer, Usage> activeUsageCounts(final int workspaceId) {
    // Only ACTIVE requirements are counted, grouped by REQUIREMENT_TYPE_ID, and
    // AI_REQUIREMENT_TYPE_ID is ignored. Types with no active requirements have no map entry. For
    // example, three active requirements of type 4 in outlines 10, 10 and 11 give 4 → Usage(3, 2).
    return this.dslContext
        .select(
            PROPOSAL_OUTLINE_REQUIREMENT.REQUIREMENT_TYPE_ID,
            DSL.count(),
            DSL.countDistinct(PROPOSAL_OUTLINE_REQUIREMENT.PROPOSAL_OUTLINE_ID))
        .from(PROPOSAL_OUTLINE_REQUIREMENT)
        .where(PROPOSAL_OUTLINE_REQUIREMENT.WORKSPACE_ID.eq(workspaceId))
        .and(PROPOSAL_OUTLINE_REQUIREMENT.STATUS.eq(RequirementStatus.ACTIVE.name()))
        .groupBy(PROPOSAL_OUTLINE_REQUIREMENT.REQUIREMENT_TYPE_ID)
        .fetch()
        .stream()
        .collect(Collectors.toMap(
            r -> r.value1(), r -> new Usage(r.value2(), r.value3())));
  }

  // ---------- Lock ----------

  public void updateLockForItem(
      final int workspaceId, final int id, final boolean lock, final String username) {
    // The lock holder is recorded in UPDATED_BY, which updateAllLocksForUser matches on.
    // LAST_UPDATED is not changed.
    this.dslContext
        .update(REQUIREMENT_TYPE)
        .set(REQUIREMENT_TYPE.LOCKED, lock)
        .set(REQUIREMENT_TYPE.UPDATED_BY, username)
        .where(REQUIREMENT_TYPE.WORKSPACE_ID.eq(workspaceId))
        .and(REQUIREMENT_TYPE.ID.eq(id))
        .execute();
  }

  public void updateAllLocksForUser(final boolean lock, final String username) {
    // Spans all workspaces and matches any type whose UPDATED_BY is this user. That includes types
    // the user last renamed or recoloured, not only ones they locked.
    this.dslContext
        .update(REQUIREMENT_TYPE)
        .set(REQUIREMENT_TYPE.LOCKED, lock)
        .where(REQUIREMENT_TYPE.UPDATED_BY.eq(username))
        .execute();
  }

  public void resetAllLocks() throws SQLException {
    try {
      // Clears every lock in the table across all workspaces. Any failure is rethrown as a checked
      // SQLException with the cause attached.
      this.dslContext.update(REQUIREMENT_TYPE).set(REQUIREMENT_TYPE.LOCKED, false).execute();
    } catch (Exception e) {
      throw new SQLException("There was a problem releasing all requirement type locks", e);
    }
  }
}
