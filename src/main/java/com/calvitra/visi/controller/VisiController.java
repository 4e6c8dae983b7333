/*
 * Exposes the Visi chat endpoints: streamed chat, streamed RAG chat, cancelling and clearing the
 * current session's chat, and document listing and status lookups. Both streaming endpoints run in
 * the same order. They parse the conversation identity, then check that VISI_CHAT is both gated on
 * and configured, then hand off to VisiService. When Visi is refused for being unavailable, the
 * client gets an SSE stream holding one error event built by errorEmitter, not an HTTP error
 * status. Other exceptions are left to the package's controller advice, which maps them to HTTP
 * responses.
 */
package com.calvitra.visi.controller;

import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.proposaloutline.exception.GenAiDisabledException;
import com.calvitra.sse.exception.SubscriptionCapacityExceededException;
import com.calvitra.visi.dto.VisiChatErrorPayload;
import com.calvitra.visi.dto.VisiDocumentDto;
import com.calvitra.visi.entity.RagChatRequest;
import com.calvitra.visi.entity.VisiChatRequest;
import com.calvitra.visi.exception.VisiChatErrorCode;
import com.calvitra.visi.exception.VisiException;
import com.calvitra.visi.exception.VisiUnavailableException;
import com.calvitra.visi.service.VisiDocumentService;
import com.calvitra.visi.service.VisiService;
import com.calvitra.visi.writer.exception.VisiWriterRefusalException;
import com.calvitra.visi.writer.service.WriterChatIdentity;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@RestController
@RequestMapping("/visi")
@RequiredArgsConstructor
public class VisiController {
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;
    private final LlmFeatureGate llmFeatureGate;
    private final VisiService visiService;
    private final VisiDocumentService visiDocumentService;

    /**
     * Initiates a Visi (AI Guide) chat by streaming responses back via Server-Sent Events.
     * The conversation identity on the request is validated before anything else happens.
     * When Visi is unavailable, a single error event is streamed instead.
     *
     * @param request the chat request containing the user's message and document content
     * @return a Server-Sent Events stream that includes chat turn updates
     */
    @PostMapping(value = "/chat", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter processChat(@RequestBody VisiChatRequest request) {
        // The parsed value is discarded, so only an exception thrown by parse can change the
        // outcome of this call.
        WriterChatIdentity.parse(request);
        // A disabled or unconfigured feature still answers with an event stream whose only event
        // carries AI_DISABLED, not an error status.
        if (!isVisiChatServable()) {
            return errorEmitter(VisiChatErrorCode.AI_DISABLED);
        }

        try {
            return visiService.processChat(request);
        } catch (VisiUnavailableException e) {
            log.info("Refusing Visi Chat request: {}", e.getMessage());
            return errorEmitter(e.getErrorCode());
        }
    }

    /**
     * Cancels the active Visi (AI Guide) chat request for the current user session.
     */
    @PostMapping("/chat/cancel")
    public void cancelChat() {
        visiService.cancelChat();
    }

    /**
     * Clears Visi chat history for the current user session.
     */
    @DeleteMapping("/chat/history")
    public void clearChatHistory() {
        visiService.clearChatHistory();
    }

    /**
     * Processes a RAG (Retrieval-Augmented Generation) chat request using Visi.
     * Responds with a Server-Sent Events stream that includes chat events.
     *
     * @param ragChatRequest the initial chat request
     * @return an SSE stream of chat events
     */
    @PostMapping(value="rag/chat", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter processRagChat(@RequestBody RagChatRequest ragChatRequest, HttpServletRequest httpServletRequest) {
        // Same order as processChat: identity first, then availability, then the service.
        WriterChatIdentity.parse(ragChatRequest);
        if (!isVisiChatServable()) {
            return errorEmitter(VisiChatErrorCode.AI_DISABLED);
        }

        try {
            return visiService.processRagChat(ragChatRequest, httpServletRequest);
        } catch (VisiUnavailableException e) {
            log.info("Refusing Visi RAG chat request: {}", e.getMessage());
            return errorEmitter(e.getErrorCode());
        } catch (SubscriptionCapacityExceededException
                 | VisiException
                 | GenAiDisabledException
                 | VisiWriterRefusalException e) {
            throw e;
        } catch (Exception e) {
            log.error("Failed to process RAG chat request", e);
            return errorEmitter(VisiChatErrorCode.INTERNAL);
        }
    }

    /**
     * The && short-circuits, so the provider resolver is not asked when the gate already reports
     * the feature unavailable; a single info line is logged per refusal.
     */
    private boolean isVisiChatServable() {
        // Visi Chat must be both enabled by the gate and configured with a provider.
        if (llmFeatureGate.isAvailable(LlmFeature.VISI_CHAT) && llmFeatureProviderResolver.isConfigured(LlmFeature.VISI_CHAT)) {
            return true;
        }
        log.info("Refusing Visi Chat request: Visi is unavailable");
        return false;
    }

    /**
     * Creates a fallback {@link SseEmitter} and sends a single SSE error event carrying
     * the mapped client-safe payload, then completes the emitter.
     *
     * @param code the error code describing the refusal reason
     * @return a completed SSE emitter delivering exactly one error event
     */
    private SseEmitter errorEmitter(VisiChatErrorCode code) {
        SseEmitter emitter = new SseEmitter();
        try {
            VisiChatErrorPayload payload = VisiChatErrorPayload.from(code);

            // The event data is a JSON string with only the code and the user-facing message from
            // the payload, under the keys errorCode and userMessage.
            JSONObject body = new JSONObject();
            body.put("errorCode", payload.getErrorCode());
            body.put("userMessage", payload.getUserMessage());

            emitter.send(SseEmitter.event()
                    .name("visi-chat-error-event")
                    .data(body.toString()));

            emitter.complete();
        } catch (Exception ex) {
            log.error("Failed to send error through fallback emitter", ex);
            // If sending fails, the emitter is completed with that error and still returned, so
            // callers always receive an emitter.
            emitter.completeWithError(ex);
        }
        return emitter;
    }

    @GetMapping("/documents")
    public List<VisiDocumentDto> getDocuments(@RequestParam String entityType, @RequestParam Integer entityId) {
        // The entity type and id are passed to the document service unchanged.
        return visiDocumentService.getDocuments(entityType, entityId);
    }

    @GetMapping("/documents/status")
    public Map<String, String> getDocumentStatus(
            @RequestParam List<String> hashes,
            @RequestParam(required = false) String entityType,
            @RequestParam(required = false) Integer entityId
    ) {
        // entityType and entityId are optional and reach the service as null when absent; note
        // hashes is the last argument here though it is the first request parameter.
        return visiDocumentService.getDocumentStatus(entityType, entityId, hashes);
    }
}
