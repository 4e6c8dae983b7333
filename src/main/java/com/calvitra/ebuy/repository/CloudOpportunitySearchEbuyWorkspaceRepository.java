/*
 * Keeps one status row per request id and workspace id pair using jOOQ. insert adds a row only
 * when the pair is new. upsert always leaves the given status and time in place.
 * findStatusByRequestIdAndWorkspaceId reads the status back. Both writes name the pair as their
 * conflict target, so the table needs a matching unique index. The WORKSPACE_ID IS NOT NULL
 * predicate narrows which index that is.
 */
package com.calvitra.ebuy.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_EBUY_WORKSPACE;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class CloudOpportunitySearchEbuyWorkspaceRepository {

  private final DSLContext dslContext;

  /**
   * UPDATED_AT is not set here, so a new row gets the column's default. For an existing pair the
   * statement changes nothing and raises no error.
   */
  public void insert(String requestId, int workspaceId, String status) {
    dslContext.insertInto(OPPORTUNITY_SEARCH_EBUY_WORKSPACE)
        .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID, requestId)
        .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID, workspaceId)
        .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS, status)
        .onConflict(
            OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID,
            OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID)
        .where(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID.isNotNull())
        .doNothing()
        .execute();
  }

  /**
   * Returns empty when no row matches. Because the pair is unique, at most one row comes back.
   */
  public java.util.Optional<String> findStatusByRequestIdAndWorkspaceId(
      String requestId, int workspaceId) {
    return dslContext
        .select(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS)
        .from(OPPORTUNITY_SEARCH_EBUY_WORKSPACE)
        .where(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID.eq(requestId))
        .and(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID.eq(workspaceId))
        .fetchOptional(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS);
  }

  /**
   * The insert path and the update path write the same two values, so repeating a call with the
   * same arguments leaves the row unchanged.
   */
  public void upsert(String requestId, int workspaceId, String status, java.time.OffsetDateTime updatedAt) {
    dslContext.insertInto(OPPORTUNITY_SEARCH_EBUY_WORKSPACE)
        .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID, requestId)
        .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID, workspaceId)
        .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS, status)
        .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.UPDATED_AT, updatedAt)
        .onConflict(
            OPPORTUNITY_SEARCH_EBUY_WORKSPACE.REQUEST_ID,
            OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID)
        .where(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.WORKSPACE_ID.isNotNull())
        .doUpdate()
        .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.STATUS, status)
        .set(OPPORTUNITY_SEARCH_EBUY_WORKSPACE.UPDATED_AT, updatedAt)
        .execute();
  }
}
