/*
 * Turns an owner type and id into an OutlineOwner after checking the owner row exists in the
 * caller's workspace: a proposal row, or a misc analysis row that is not deleted. A missing owner,
 * or one in another workspace, raises OutlineOwnerNotFoundException.
 */
package com.calvitra.proposaloutline.owner;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;

import com.calvitra.proposaloutline.exception.OutlineOwnerNotFoundException;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class OutlineOwnerResolverRegistry {

    private final DSLContext dslContext;

    /**
     * The owner of the given type and id in the workspace.
     *
     * @throws OutlineOwnerNotFoundException when no such owner is in the workspace
     */
    public OutlineOwner resolve(OutlineOwnerType type, Integer ownerId, Integer workspaceId) {
        if (type == null || ownerId == null || workspaceId == null || !exists(type, ownerId, workspaceId)) {
            throw new OutlineOwnerNotFoundException("No " + type + " " + ownerId + " in workspace " + workspaceId);
        }
        return new OutlineOwner(type, ownerId, workspaceId);
    }

    private boolean exists(OutlineOwnerType type, Integer ownerId, Integer workspaceId) {
        return switch (type) {
            case PROPOSAL -> dslContext.fetchExists(dslContext.selectOne().from(PROPOSAL)
                    .where(PROPOSAL.ID.eq(ownerId))
                    .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)));
            case MISC_ANALYSIS -> dslContext.fetchExists(dslContext.selectOne().from(MISC_ANALYSIS)
                    .where(MISC_ANALYSIS.ID.eq(ownerId))
                    .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                    .and(MISC_ANALYSIS.DELETED.eq(false)));
        };
    }
}
