/*
 * Turns the ordered events of one streamed Responses API reply into Spring AI chat chunks. The
 * created event records the response id and model, which later text-delta and function-call chunks
 * are stamped with. A completed or incomplete event yields one last chunk with finish metadata,
 * replay items and any refusal text. Failed and error events throw instead. The instance holds
 * state for a single stream: call apply for each event in arrival order, then requireFinished once
 * the stream ends.
 */
package com.calvitra.systemaisettings.responsesapi;

import com.openai.models.responses.Response;
import com.openai.models.responses.ResponseOutputItem;
import com.openai.models.responses.ResponseOutputMessage;
import com.openai.models.responses.ResponseStreamEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.metadata.ChatGenerationMetadata;
import org.springframework.ai.chat.metadata.ChatResponseMetadata;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;

/**
 * Turns the events of one streamed Responses response into {@code ChatResponse} chunks, event by
 * event as they arrive.
 */
final class ResponsesStreamAssembler {

    /**
     * Both start empty, so chunks emitted before a created event carry empty id and model rather
     * than null.
     */
    private String responseId = "";
    private String model = "";
    /**
     * Set by the first finished function call and never cleared; terminal passes it to
     * finishMetadata for the whole stream.
     */
    private boolean calledTools;
    /**
     * Only terminal sets this, and requireFinished reads it.
     */
    private boolean finished;

    /**
     * Accumulates one event and returns the chunks it completes, which is at most one.
     *
     * @param event the next streamed event
     * @return the chunk the event produced, or nothing for events that carry no output
     */
    List<ChatResponse> apply(ResponseStreamEvent event) {
        // A created event produces no output, only the id and model stamped onto later chunks.
        if (event.isCreated()) {
            remember(event.asCreated().response());
            return List.of();
        }
        if (event.isOutputTextDelta()) {
            return List.of(chunk(
                    AssistantMessage.builder().content(event.asOutputTextDelta().delta()).build(),
                    ChatGenerationMetadata.NULL));
        }
        // Only function-call items are handled here; a finished message item falls through to the
        // empty result, because its text already went out as deltas.
        if (event.isOutputItemDone() && event.asOutputItemDone().item().isFunctionCall()) {
            // Set before requireComplete runs, so the flag is already true if that check throws.
            calledTools = true;
            ResponsesResultMapper.requireComplete(event.asOutputItemDone().item().asFunctionCall());
            AssistantMessage.ToolCall call =
                    ResponsesResultMapper.toolCall(event.asOutputItemDone().item().asFunctionCall());
            // Each chunk carries exactly one tool call with empty content, so two calls in one
            // reply arrive as two separate chunks.
            return List.of(chunk(AssistantMessage.builder().content("").toolCalls(List.of(call)).build(),
                    ChatGenerationMetadata.NULL));
        }
        // Completed and incomplete both end the stream through terminal, which marks it finished.
        if (event.isCompleted()) {
            return List.of(terminal(event.asCompleted().response()));
        }
        if (event.isIncomplete()) {
            return List.of(terminal(event.asIncomplete().response()));
        }
        // The throw after failIfFailed makes sure a failed event never returns normally, even if
        // that method does not throw.
        if (event.isFailed()) {
            ResponsesResultMapper.failIfFailed(event.asFailed().response());
            throw new ResponsesApiException("The Responses API reported a failed response");
        }
        if (event.isError()) {
            throw new ResponsesApiException("The Responses API stream failed: " + event.asError().message());
        }
        // Any other event type produces no chunk and changes no state.
        return List.of();
    }

    /**
     * Throws when the stream ends before a terminal event, so a dropped connection can never be
     * mistaken for a completed response.
     */
    void requireFinished() {
        if (!finished) {
            throw new ResponsesApiException("The Responses API stream ended before the response completed");
        }
    }

    private void remember(Response response) {
        this.responseId = response.id();
        this.model = ResponsesResultMapper.metadata(response).getModel();
    }

    private ChatResponse terminal(Response response) {
        // This check runs before finished is set, so if it throws the stream still counts as
        // unfinished.
        ResponsesResultMapper.failIfToolRoundIsIncomplete(response);
        this.finished = true;
        // Refreshes id and model from the final response, replacing whatever the created event
        // supplied.
        remember(response);
        Map<String, Object> properties = new LinkedHashMap<>();
        // The replay property is added only when encode returns a value.
        ResponsesReplay.encode(response.output()).ifPresent(json -> properties.put("vtResponsesApiReplayItems", json));
        String refusal = refusalIn(response.output());
        if (!refusal.isEmpty()) {
            properties.put("refusal", refusal);
        }
        var message = AssistantMessage.builder().content("").properties(properties).build();
        var generation = new Generation(message, ResponsesResultMapper.finishMetadata(response, calledTools));
        return new ChatResponse(List.of(generation), ResponsesResultMapper.metadata(response));
    }

    private ChatResponse chunk(AssistantMessage message, ChatGenerationMetadata generationMetadata) {
        var metadata = ChatResponseMetadata.builder().id(responseId).model(model).build();
        return new ChatResponse(List.of(new Generation(message, generationMetadata)), metadata);
    }

    /**
     * Concatenates every refusal part of every message item with no separator, so parts "a" and
     * "b" give "ab". Non-message items are skipped, and the result is empty when there is no
     * refusal, in which case terminal adds no property.
     */
    private static String refusalIn(List<ResponseOutputItem> output) {
        StringBuilder refusal = new StringBuilder();
        for (ResponseOutputItem item : output) {
            if (!item.isMessage()) {
                continue;
            }
            for (ResponseOutputMessage.Content content : item.asMessage().content()) {
                if (content.isRefusal()) {
                    refusal.append(content.asRefusal().refusal());
                }
            }
        }
        return refusal.toString();
    }
}
