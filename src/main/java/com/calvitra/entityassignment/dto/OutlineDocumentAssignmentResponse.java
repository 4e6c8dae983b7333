/*
 * One user assigned to an outline document: the assignment id, the outline and document, the
 * assigned workspace user and the workspace user who made the assignment.
 */
package com.calvitra.entityassignment.dto;

import com.calvitra.documentstore.db.tables.pojos.OutlineDocumentAssignment;

public record OutlineDocumentAssignmentResponse(Integer id, Integer proposalOutlineId, Integer documentId,
                                                Integer userId, Integer assignedBy) {

    public static OutlineDocumentAssignmentResponse from(OutlineDocumentAssignment row) {
        return new OutlineDocumentAssignmentResponse(row.getId(), row.getProposalOutlineId(), row.getDocumentId(),
                row.getUserId(), row.getAssignedBy());
    }
}
