/*
 * Answers whether the current user may edit a proposal outline by asking the injected security
 * context service for the edit-outline role. requireCanEdit wraps that check so a guarded
 * operation stops with an exception before it changes anything.
 */
package com.calvitra.proposaloutline.security;

import com.calvitra.common.SecurityContextHolderService;
import com.calvitra.enums.Roles;
import com.calvitra.proposaloutline.exception.OutlineEditForbiddenException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Enforces the {@link Roles.UserRoles#EDIT_PROPOSAL_OUTLINE} grant for editing a Proposal
 * Outline. A user without the grant is refused ({@link OutlineEditForbiddenException}).
 */
@Service
@RequiredArgsConstructor
public class OutlineEditAuthorizer {

    private final SecurityContextHolderService securityContextHolderService;

    /** @return true when the current user holds the edit grant. */
    public boolean canEdit() {
        return securityContextHolderService.hasUserRole(Roles.UserRoles.EDIT_PROPOSAL_OUTLINE);
    }

    /** @throws OutlineEditForbiddenException unless the current user holds the grant. */
    public void requireCanEdit() {
        // Reuses canEdit, so the boolean query and the throwing guard always apply the same rule.
        if (!canEdit()) {
            throw new OutlineEditForbiddenException();
        }
    }
}
