/*
 * Maps exceptions thrown by controllers in com.calvitra.visi.controller to JSON HTTP
 * responses, and @Order(1) gives it precedence over advice of lower precedence. General refusals
 * use ErrorResponse with a null first argument and a message. Conversation identity, availability
 * and history problems use VisiConversationRefusal, which carries a fixed code string and a
 * message. The two "busy" cases, stream capacity and chat history, answer 503 with a Retry-After
 * header of 5 and 2 seconds, so clients know when to retry. Several handlers send a fixed message
 * so that exception details stay in the logs.
 */
package com.calvitra.visi.controller.advisor;

import com.calvitra.featureflag.exception.FeatureFlagDisabledException;
import com.calvitra.llmconfig.exception.LlmFeatureNotConfiguredException;
import com.calvitra.proposaloutline.exception.GenAiDisabledException;
import com.calvitra.response.ErrorResponse;
import com.calvitra.sse.exception.SubscriptionCapacityExceededException;
import com.calvitra.visi.exception.UnsupportedEntityTypeException;
import com.calvitra.visi.exception.VisiException;
import com.calvitra.visi.graphics.exception.GraphicModelCallFailedException;
import com.calvitra.visi.graphics.exception.GraphicOutputInvalidException;
import com.calvitra.visi.graphics.exception.GraphicRequestInvalidException;
import com.calvitra.visi.writer.dto.VisiConversationRefusal;
import com.calvitra.visi.writer.exception.InvalidConversationIdentityException;
import com.calvitra.visi.writer.exception.WriterConversationUnavailableException;
import com.calvitra.visi.writer.exception.WriterHistoryUnavailableException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Slf4j
@Order(1)
@ControllerAdvice("com.calvitra.visi.controller")
public class VisiControllerAdvisor {

    /**
     * Header values are strings, so the retry delay in seconds is kept as one.
     */
    private static final String HISTORY_RETRY_AFTER_SECONDS = "2";
    private static final String AI_DISABLED_MESSAGE = "AI features have been disabled by your administrator.";
    private static final String GRAPHIC_FAILED_MESSAGE = "Visi couldn't create the diagram. Try again.";

    @ExceptionHandler(SubscriptionCapacityExceededException.class)
    public ResponseEntity<ErrorResponse> handleSseCapacity(SubscriptionCapacityExceededException e) {
        log.warn("Visi stream capacity reached: {}", e.getMessage());
        // 503 plus Retry-After of 5 seconds tells the client to wait before opening another live
        // stream.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .header("Retry-After", "5")
                .contentType(MediaType.APPLICATION_JSON)
                .body(new ErrorResponse(null, "Too many live streams right now. Please retry shortly."));
    }

    @ExceptionHandler(UnsupportedEntityTypeException.class)
    public ResponseEntity<ErrorResponse> handleUnsupportedEntityTypeException(UnsupportedEntityTypeException e) {
        return refusal(HttpStatus.BAD_REQUEST, e.getMessage());
    }

    @ExceptionHandler(GenAiDisabledException.class)
    public ResponseEntity<ErrorResponse> handleGenAiDisabled(GenAiDisabledException e) {
        log.info("Refusing Visi request: AI features are disabled by administrator");
        // The fixed message is sent instead of the exception's own text.
        return refusal(HttpStatus.SERVICE_UNAVAILABLE, AI_DISABLED_MESSAGE);
    }

    @ExceptionHandler(GraphicOutputInvalidException.class)
    public ResponseEntity<ErrorResponse> handleGraphicOutputInvalid(GraphicOutputInvalidException e) {
        log.warn("Visi graphic output was still invalid after one retry: {}", e.getMessage());
        // Clients get only the generic diagram message; the invalid output detail goes to the warn
        // log alone.
        return refusal(HttpStatus.BAD_GATEWAY, GRAPHIC_FAILED_MESSAGE);
    }

    @ExceptionHandler(GraphicModelCallFailedException.class)
    public ResponseEntity<ErrorResponse> handleGraphicModelCallFailed(GraphicModelCallFailedException e) {
        // Logs only the class name of the cause, and expects the exception to carry a cause; the
        // client message comes from the exception's getUserMessage.
        log.warn("Visi graphic model call failed: {}", e.getCause().getClass().getName());
        return refusal(HttpStatus.BAD_GATEWAY, e.getUserMessage());
    }

    @ExceptionHandler(GraphicRequestInvalidException.class)
    public ResponseEntity<ErrorResponse> handleGraphicRequestInvalid(GraphicRequestInvalidException e) {
        return refusal(HttpStatus.BAD_REQUEST, e.getMessage());
    }

    @ExceptionHandler(VisiException.class)
    public ResponseEntity<ErrorResponse> handleVisiRefusal(VisiException e) {
        // The HTTP status comes from the exception itself, so each VisiException decides its own
        // code.
        return refusal(e.getStatus(), e.getMessage());
    }

    @ExceptionHandler(FeatureFlagDisabledException.class)
    public ResponseEntity<ErrorResponse> handleFeatureDisabled(FeatureFlagDisabledException e) {
        // A disabled feature flag is answered with 404, so the endpoint looks absent rather than
        // forbidden.
        return refusal(HttpStatus.NOT_FOUND, e.getMessage());
    }

    /**
     * Refuses a request whose conversation identity is malformed with a 400 response.
     */
    @ExceptionHandler(InvalidConversationIdentityException.class)
    public ResponseEntity<VisiConversationRefusal> handleInvalidConversationIdentity(InvalidConversationIdentityException e) {
        log.info("Refusing Visi chat request with a malformed conversation identity: {}", e.getMessage());
        return conversationRefusal(HttpStatus.BAD_REQUEST,
                VisiConversationRefusal.of("INVALID_CONVERSATION_IDENTITY", e.getMessage()));
    }

    /** One generic refusal that does not reveal why the chat is unavailable. */
    @ExceptionHandler(WriterConversationUnavailableException.class)
    public ResponseEntity<VisiConversationRefusal> handleConversationUnavailable(
            WriterConversationUnavailableException e) {
        // Every reason gets the same code and message; the exception's own message is never sent
        // to the client.
        return conversationRefusal(HttpStatus.NOT_FOUND,
                VisiConversationRefusal.of("CONVERSATION_UNAVAILABLE", "This chat is no longer available."));
    }

    @ExceptionHandler(WriterHistoryUnavailableException.class)
    public ResponseEntity<VisiConversationRefusal> handleHistoryUnavailable(WriterHistoryUnavailableException e) {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .header("Retry-After", HISTORY_RETRY_AFTER_SECONDS)
                .contentType(MediaType.APPLICATION_JSON)
                .body(VisiConversationRefusal.of("HISTORY_TEMPORARILY_UNAVAILABLE",
                        "Chat history is busy right now. Please try again."));
    }

    private static ResponseEntity<VisiConversationRefusal> conversationRefusal(
            HttpStatus status, VisiConversationRefusal body) {
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }

    /**
     * Shared by the ErrorResponse handlers: sets the status, forces a JSON content type and leaves
     * the first ErrorResponse field null.
     */
    private static ResponseEntity<ErrorResponse> refusal(HttpStatus status, String message) {
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(new ErrorResponse(null, message));
    }

    @ExceptionHandler(LlmFeatureNotConfiguredException.class)
    public ResponseEntity<ErrorResponse> handleLlmFeatureNotConfigured(LlmFeatureNotConfiguredException e) {
        log.warn("Refusing Visi Chat request: {}", e.getMessage());
        // Unlike the refusal helper, this sets no explicit content type, and it returns the
        // exception's message to the client.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(new ErrorResponse(null, e.getMessage()));
    }
}
