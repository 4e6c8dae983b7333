/*
 * jOOQ data access for outline document assignments, keyed by workspace, document and user. assign
 * inserts with ON CONFLICT DO NOTHING on (document_id, user_id), and unassign deletes the matching
 * row. The two list queries return rows in ascending id order. documentBelongsToOutlineInWorkspace
 * joins outline items to their outline so that a document can be checked against the workspace it
 * is claimed for.
 */
package com.calvitra.entityassignment.repository;

import static com.calvitra.documentstore.db.Tables.OUTLINE_DOCUMENT_ASSIGNMENT;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_ITEM;

import com.calvitra.documentstore.db.tables.pojos.OutlineDocumentAssignment;

import java.util.List;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
public class OutlineDocumentAssignmentRepository {

    private final DSLContext dslContext;

    public OutlineDocumentAssignmentRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    // Does nothing when the (document_id, user_id) pair is already present (idempotent).
    public void assign(int workspaceId, int proposalOutlineId, int documentId, int userId, int assignedByUserId) {
        // The conflict target must match a unique index on (document_id, user_id), or the database
        // rejects the statement. Because workspace_id is not part of that target, the existing row
        // for the pair is kept as is.
        dslContext.insertInto(OUTLINE_DOCUMENT_ASSIGNMENT)
                .set(OUTLINE_DOCUMENT_ASSIGNMENT.WORKSPACE_ID, workspaceId)
                .set(OUTLINE_DOCUMENT_ASSIGNMENT.PROPOSAL_OUTLINE_ID, proposalOutlineId)
                .set(OUTLINE_DOCUMENT_ASSIGNMENT.DOCUMENT_ID, documentId)
                .set(OUTLINE_DOCUMENT_ASSIGNMENT.USER_ID, userId)
                .set(OUTLINE_DOCUMENT_ASSIGNMENT.ASSIGNED_BY, assignedByUserId)
                .onConflict(OUTLINE_DOCUMENT_ASSIGNMENT.DOCUMENT_ID, OUTLINE_DOCUMENT_ASSIGNMENT.USER_ID)
                .doNothing()
                .execute();
    }

    /**
     * Returns nothing and does not report how many rows were deleted, so removing an assignment
     * that does not exist completes silently.
     */
    public void unassign(int workspaceId, int documentId, int userId) {
        dslContext.deleteFrom(OUTLINE_DOCUMENT_ASSIGNMENT)
                .where(OUTLINE_DOCUMENT_ASSIGNMENT.WORKSPACE_ID.eq(workspaceId))
                .and(OUTLINE_DOCUMENT_ASSIGNMENT.DOCUMENT_ID.eq(documentId))
                .and(OUTLINE_DOCUMENT_ASSIGNMENT.USER_ID.eq(userId))
                .execute();
    }

    public List<OutlineDocumentAssignment> listAssigneesFor(int workspaceId, int documentId) {
        // Sorting by id gives a stable order across calls; when there are no rows the result is an
        // empty list, not null.
        return dslContext.selectFrom(OUTLINE_DOCUMENT_ASSIGNMENT)
                .where(OUTLINE_DOCUMENT_ASSIGNMENT.WORKSPACE_ID.eq(workspaceId))
                .and(OUTLINE_DOCUMENT_ASSIGNMENT.DOCUMENT_ID.eq(documentId))
                .orderBy(OUTLINE_DOCUMENT_ASSIGNMENT.ID.asc())
                .fetchInto(OutlineDocumentAssignment.class);
    }

    // All entity assignments for one user.
    public List<OutlineDocumentAssignment> listAssignedEntitiesFor(int workspaceId, int userId) {
        return dslContext.selectFrom(OUTLINE_DOCUMENT_ASSIGNMENT)
                .where(OUTLINE_DOCUMENT_ASSIGNMENT.WORKSPACE_ID.eq(workspaceId))
                .and(OUTLINE_DOCUMENT_ASSIGNMENT.USER_ID.eq(userId))
                .orderBy(OUTLINE_DOCUMENT_ASSIGNMENT.ID.asc())
                .fetchInto(OutlineDocumentAssignment.class);
    }

    /**
     * Returns true only when the document is linked to the given proposal outline AND that outline
     * belongs to the given workspace.
     */
    public boolean documentBelongsToOutlineInWorkspace(int workspaceId, int proposalOutlineId, int documentId) {
        // The workspace check lives on the outline, not the item, so the join is what ties the
        // document to the workspace. fetchExists wraps the query in EXISTS, so only presence is
        // tested, not how many rows match.
        return dslContext.fetchExists(
                dslContext.selectOne()
                        .from(PROPOSAL_OUTLINE_ITEM)
                        .join(PROPOSAL_OUTLINE).on(PROPOSAL_OUTLINE.ID.eq(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID))
                        .where(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
                        .and(PROPOSAL_OUTLINE_ITEM.NEXTGEN_DOCUMENT_ID.eq(documentId))
                        .and(PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
        );
    }

    public boolean isAssigned(int workspaceId, int documentId, int userId) {
        // This is the same three-column filter as unassign, so a true here means that unassign
        // would delete a row.
        return dslContext.fetchExists(
                dslContext.selectFrom(OUTLINE_DOCUMENT_ASSIGNMENT)
                        .where(OUTLINE_DOCUMENT_ASSIGNMENT.WORKSPACE_ID.eq(workspaceId))
                        .and(OUTLINE_DOCUMENT_ASSIGNMENT.DOCUMENT_ID.eq(documentId))
                        .and(OUTLINE_DOCUMENT_ASSIGNMENT.USER_ID.eq(userId))
        );
    }
}
