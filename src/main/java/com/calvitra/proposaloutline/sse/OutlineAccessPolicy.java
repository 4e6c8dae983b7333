/*
 * Authorizes a subscriber to an outline stream run. The caller's principal must carry a workspace,
 * and the run's resource id must parse as an integer. An outline with that id must also be found
 * for that workspace. Each failure throws, and returning normally means access is allowed.
 */
package com.calvitra.proposaloutline.sse;

import com.calvitra.proposaloutline.exception.OutlineNotFoundException;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;
import com.calvitra.sse.api.RunReference;
import com.calvitra.sse.exception.SseAccessDeniedException;
import com.calvitra.sse.security.FlowAccessPolicy;
import com.calvitra.sse.security.SsePrincipal;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Allows an outline stream only when the outline is visible in the caller's workspace. */
@Component
@RequiredArgsConstructor
public class OutlineAccessPolicy implements FlowAccessPolicy {

    private final ProposalOutlineRepository outlineRepository;

    @Override
    public void requireReadable(SsePrincipal principal, RunReference run) {
        Integer workspaceId = principal.workspaceId();
        if (workspaceId == null) {
            throw new SseAccessDeniedException("Outline stream requires a workspace-scoped session");
        }
        Integer outlineId = parseOutlineId(run.resource().resourceId());
        // Only the presence of a result matters; the outline itself is discarded.
        outlineRepository.findById(outlineId, workspaceId).orElseThrow(() -> new OutlineNotFoundException(
                "No outline " + outlineId + " is visible in workspace " + workspaceId));
    }

    private Integer parseOutlineId(String resourceId) {
        try {
            return Integer.valueOf(resourceId);
        } catch (NumberFormatException e) {
            // A non-numeric id such as "abc" raises the same exception type as an outline that is
            // not found.
            throw new OutlineNotFoundException("Malformed outline resource id: " + resourceId);
        }
    }
}
