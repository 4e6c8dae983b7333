/*
 * Writes a tool-calling round's output items as a JSON string using the SDK's own mapper, and
 * reads them back with the same mapper. ResponsesResultMapper calls encode for every response it
 * builds. ResponsesRequestMapper calls decode for every assistant message and rebuilds the message
 * only when nothing was recorded. Both sides recognise a recording only when the metadata value is
 * a String.
 */
package com.calvitra.systemaisettings.responsesapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.openai.core.ObjectMappers;
import com.openai.models.responses.ResponseInputItem;
import com.openai.models.responses.ResponseOutputItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;

/// Round-tripping a Responses API tool loop through Spring AI's message types,
/// which know nothing about reasoning items or function-call items.
///
/// When a round ends in tool calls, its reasoning, message and function-call
/// output items are serialized into the [AssistantMessage]'s metadata. When
/// such a message comes back in a later prompt, those items are reinserted
/// verbatim into the request input.
public final class ResponsesReplay {

    /**
     * Public, so code outside this package can test for or carry over replay items in message
     * metadata.
     */
    public static final String METADATA_KEY = "vtResponsesApiReplayItems";

    /**
     * Type token that lets Jackson rebuild a typed list of ResponseInputItem instead of plain
     * maps.
     */
    private static final TypeReference<List<ResponseInputItem>> ITEMS = new TypeReference<>() {
    };

    private ResponsesReplay() {
    }

    /// True when any message in `messages` carries replay items, i.e. the
    /// transcript continues a Responses API conversation.
    public static boolean isContinuation(List<Message> messages) {
        // Only the presence of a String value is checked; the JSON is not parsed here, and a value
        // of any other type does not count.
        return messages.stream().anyMatch(message ->
                message instanceof AssistantMessage assistant
                        && assistant.getMetadata().get(METADATA_KEY) instanceof String);
    }

    /// The replay items of a tool-calling round, as a metadata value — empty
    /// when the round produced no function call (a plain answer needs no replay).
    static Optional<String> encode(List<ResponseOutputItem> output) {
        // Reasoning, message and function-call outputs are kept and every other output kind is
        // dropped. For example, [reasoning, function_call] encodes two items, while [reasoning,
        // message] returns empty.
        List<ResponseInputItem> items = new ArrayList<>();
        for (ResponseOutputItem item : output) {
            asInputItem(item).ifPresent(items::add);
        }
        if (items.stream().noneMatch(ResponseInputItem::isFunctionCall)) {
            return Optional.empty();
        }
        try {
            return Optional.of(ObjectMappers.jsonMapper().writeValueAsString(items));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not record the Responses API round for replay", e);
        }
    }

    /// The replay items recorded on `message`, or empty for a plain-text turn.
    static Optional<List<ResponseInputItem>> decode(AssistantMessage message) {
        // Absent or non-String metadata means a plain turn; malformed JSON throws instead of
        // falling back to a rebuilt message.
        if (message.getMetadata().get(METADATA_KEY) instanceof String json) {
            try {
                return Optional.of(ObjectMappers.jsonMapper().readValue(json, ITEMS));
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Could not read back a recorded Responses API round", e);
            }
        }
        return Optional.empty();
    }

    /**
     * Each output item is wrapped unchanged as an input item, so whatever it carries (ids,
     * reasoning content, call status) goes back to the API as it came.
     */
    private static Optional<ResponseInputItem> asInputItem(ResponseOutputItem item) {
        if (item.isReasoning()) {
            return Optional.of(ResponseInputItem.ofReasoning(item.asReasoning()));
        }
        if (item.isMessage()) {
            return Optional.of(ResponseInputItem.ofResponseOutputMessage(item.asMessage()));
        }
        if (item.isFunctionCall()) {
            return Optional.of(ResponseInputItem.ofFunctionCall(item.asFunctionCall()));
        }
        return Optional.empty();
    }
}
