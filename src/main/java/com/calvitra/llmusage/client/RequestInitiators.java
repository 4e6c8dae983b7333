/*
 * Reads the current request's Context from ContextManager and turns a signed-in caller into an
 * LlmCallInitiator tagged with ActivityRequestSource.caller(). A missing context and a null or
 * blank username both give an empty result. A caller who has a username but no workspace still
 * resolves.
 */
package com.calvitra.llmusage.client;

import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;
import com.calvitra.llmusage.LlmCallInitiator;

import java.util.Optional;

/**
 * Resolves a signed-in caller's {@link LlmCallInitiator} from the request's context; empty when
 * no caller with a username is present.
 */
public final class RequestInitiators {
    private RequestInitiators() {
    }

    public static Optional<LlmCallInitiator> signedInUser() {
        Context context = ContextManager.getContext();
        // A username of only whitespace, such as "  ", counts as absent, the same as null.
        if (context == null || context.getUsername() == null || context.getUsername().isBlank()) {
            return Optional.empty();
        }
        // A signed-in caller with no workspace still resolves, without a workspace id.
        if (context.getWorkspaceId() == null) {
            return Optional.of(LlmCallInitiator.userWithoutWorkspace(
                    context.getUsername(), ActivityRequestSource.caller()));
        }

        // Reached only when both the username and the workspace id are present.
        return Optional.of(LlmCallInitiator.user(context.getWorkspaceId(), context.getUsername(),
                ActivityRequestSource.caller()));
    }
}
