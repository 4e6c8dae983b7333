/*
 * Streams one Visi graphic conversation turn over SSE and lets the current user cancel it.
 * streamGraphic throws GenAiDisabledException when VISI_CHAT is not both available and configured,
 * and the controller advice turns that into a 503 response. This differs from the chat endpoints,
 * which send an error event instead. Otherwise it builds a RequestContext only when the request
 * names collections and reads the username and workspace from the current Context. It passes
 * these, with a user initiator, to the graphic conversation service. Cancelling looks up the
 * graphic slot for the current username in the transient session registry.
 */
package com.calvitra.visi.controller;

import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.service.RequestContextService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.proposaloutline.exception.GenAiDisabledException;
import com.calvitra.sse.transientstream.TransientSessionRegistry;
import com.calvitra.visi.graphics.dto.GraphicTurnRequest;
import com.calvitra.visi.graphics.service.VisiGraphicConversationService;
import com.calvitra.visi.sse.VisiChatSlots;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/visi")
@RequiredArgsConstructor
public class VisiGraphicsController {
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;
    private final LlmFeatureGate llmFeatureGate;
    private final VisiGraphicConversationService visiGraphicConversationService;
    private final ContextManagerService contextManagerService;
    private final RequestContextService requestContextService;
    private final TransientSessionRegistry sessionRegistry;

    @PostMapping(value = "/graphics/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter streamGraphic(@RequestBody GraphicTurnRequest request, HttpServletRequest httpServletRequest)
            throws SQLException {
        if (!isVisiChatServable()) {
            throw new GenAiDisabledException();
        }
        // Turns without collections hand the service a null RequestContext, so the HTTP request is
        // only used to build one when collections are named.
        RequestContext requestContext = usesCollections(request)
                ? requestContextService.buildRequestContext(httpServletRequest)
                : null;
        Context context = contextManagerService.getContext();
        return visiGraphicConversationService.stream(
                request,
                context.getUsername(),
                context.getWorkspaceId(),
                initiatorFor(context),
                requestContext);
    }

    @PostMapping("/graphics/cancel")
    public void cancelGraphic() {
        // The slot is derived from the username alone, so this cancels the graphic stream
        // registered for the current user.
        sessionRegistry.cancel(VisiChatSlots.forGraphic(contextManagerService.getContext().getUsername()));
    }

    private static boolean usesCollections(GraphicTurnRequest request) {
        // A null list and an empty list both count as not using collections.
        return request.collectionIds() != null && !request.collectionIds().isEmpty();
    }

    private boolean isVisiChatServable() {
        return llmFeatureGate.isAvailable(LlmFeature.VISI_CHAT)
                && llmFeatureProviderResolver.isConfigured(LlmFeature.VISI_CHAT);
    }

    /**
     * Marks the model call as user-initiated for this workspace and user, with the request source
     * taken from ActivityRequestSource.caller().
     */
    private static LlmCallInitiator initiatorFor(Context context) {
        return LlmCallInitiator.user(context.getWorkspaceId(), context.getUsername(), ActivityRequestSource.caller());
    }
}
