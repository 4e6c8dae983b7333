/*
 * Turns one Response into a single-generation ChatResponse. Validation runs first. The output
 * items are then walked in order: message text and refusal text go into separate buffers, and
 * function calls are collected as Spring AI tool calls. The same output list goes to
 * ResponsesReplay, so tool-calling rounds record their items on the message. The finish reason
 * comes from status and incomplete details, and the response metadata carries id, model name and
 * token usage.
 */
package com.calvitra.systemaisettings.responsesapi;

import com.openai.models.ResponsesModel;
import com.openai.models.responses.Response;
import com.openai.models.responses.ResponseError;
import com.openai.models.responses.ResponseFunctionToolCall;
import com.openai.models.responses.ResponseOutputItem;
import com.openai.models.responses.ResponseOutputMessage;
import com.openai.models.responses.ResponseStatus;
import com.openai.models.responses.ResponseUsage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.metadata.ChatGenerationMetadata;
import org.springframework.ai.chat.metadata.ChatResponseMetadata;
import org.springframework.ai.chat.metadata.DefaultUsage;
import org.springframework.ai.chat.metadata.EmptyUsage;
import org.springframework.ai.chat.metadata.Usage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;

/// Translates a Responses API result into a Spring AI [ChatResponse].
///
/// Failed responses and incomplete tool rounds are errors here, and every
/// function-call round records its output items for verbatim replay on the
/// next turn (see [ResponsesReplay]).
final class ResponsesResultMapper {

    /**
     * Finish-reason strings set on the generation metadata; package-visible alongside the other
     * static helpers.
     */
    static final String FINISH_STOP = "STOP";
    static final String FINISH_TOOL_CALLS = "TOOL_CALLS";
    static final String FINISH_LENGTH = "LENGTH";
    static final String FINISH_CONTENT_FILTER = "CONTENT_FILTER";
    /**
     * Property key under which concatenated refusal text is stored on the assistant message.
     */
    static final String REFUSAL_KEY = "refusal";

    /**
     * Type label given to every tool call built here.
     */
    private static final String FUNCTION_TYPE = "function";
    /**
     * Compared with the incomplete reason's string form to choose LENGTH or CONTENT_FILTER.
     */
    private static final String MAX_OUTPUT_TOKENS = "max_output_tokens";
    private static final String CONTENT_FILTER = "content_filter";

    private ResponsesResultMapper() {
    }

    static ChatResponse toChatResponse(Response response) {
        // Failure is checked before tool completeness, so a failed response reports its own error
        // detail.
        failIfFailed(response);
        failIfToolRoundIsIncomplete(response);
        StringBuilder text = new StringBuilder();
        StringBuilder refusal = new StringBuilder();
        List<AssistantMessage.ToolCall> toolCalls = new ArrayList<>();
        // Output kinds other than message and function call (reasoning, for one) add nothing to
        // text or tool calls but still reach encode below.
        for (ResponseOutputItem item : response.output()) {
            if (item.isMessage()) {
                appendMessage(item.asMessage(), text, refusal);
            } else if (item.isFunctionCall()) {
                toolCalls.add(toolCall(item.asFunctionCall()));
            }
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        // A tool-calling round carries its output items (reasoning included)
        // on the message, so the next request can replay them verbatim.
        ResponsesReplay.encode(response.output())
                .ifPresent(json -> properties.put(ResponsesReplay.METADATA_KEY, json));
        // The refusal property is added only when some refusal part had text.
        if (!refusal.isEmpty()) {
            properties.put(REFUSAL_KEY, refusal.toString());
        }
        AssistantMessage message = AssistantMessage.builder()
                .content(text.toString())
                .properties(properties)
                .toolCalls(toolCalls)
                .build();
        // Any collected tool call makes the finish reason TOOL_CALLS, whatever the status.
        return new ChatResponse(
                List.of(new Generation(message, finishMetadata(response, !toolCalls.isEmpty()))),
                metadata(response));
    }

    /// A response with status failed is raised as an error.
    static void failIfFailed(Response response) {
        // A missing status counts as not failed; a missing error message becomes "no error
        // detail".
        if (response.status().map(ResponseStatus.FAILED::equals).orElse(false)) {
            String reason = response.error().map(ResponseError::message).orElse("no error detail");
            throw new ResponsesApiException("The Responses API reported a failed response: " + reason);
        }
    }

    /**
     * Two checks run: any function call in an incomplete response fails with the reason. For
     * example, an incomplete response with reason max_output_tokens gives "... tool call
     * (max_output_tokens)". Otherwise every call item must itself be completed.
     */
    static void failIfToolRoundIsIncomplete(Response response) {
        boolean calledTools = response.output().stream().anyMatch(ResponseOutputItem::isFunctionCall);
        boolean incomplete = response.status().map(ResponseStatus.INCOMPLETE::equals).orElse(false);
        if (calledTools && incomplete) {
            throw new ResponsesApiException("The Responses API stopped before it finished a tool call ("
                    + incompleteReason(response) + ")");
        }
        // A function call the model never completed must not escape as a tool call.
        response.output().stream()
                .filter(ResponseOutputItem::isFunctionCall)
                .forEach(item -> requireComplete(item.asFunctionCall()));
    }

    static void requireComplete(ResponseFunctionToolCall call) {
        // A missing status counts as complete; only an explicit status other than completed fails.
        boolean complete = call.status().map(ResponseFunctionToolCall.Status.COMPLETED::equals).orElse(true);
        if (!complete) {
            throw new ResponsesApiException(
                    "The Responses API returned an unfinished call to tool '" + call.name() + "'");
        }
    }

    static AssistantMessage.ToolCall toolCall(ResponseFunctionToolCall call) {
        // Uses the call id rather than the item id, because tool responses are later matched by
        // call id when building function-call outputs.
        return new AssistantMessage.ToolCall(call.callId(), FUNCTION_TYPE, call.name(), call.arguments());
    }

    static ChatGenerationMetadata finishMetadata(Response response, boolean calledTools) {
        return ChatGenerationMetadata.builder()
                .finishReason(finishReason(response, calledTools))
                .build();
    }

    static ChatResponseMetadata metadata(Response response) {
        return ChatResponseMetadata.builder()
                .id(response.id())
                .model(modelName(response.model()))
                .usage(usageOf(response))
                .build();
    }

    /**
     * Reads whichever of the three model forms is present, and returns an empty string if none is.
     */
    private static String modelName(ResponsesModel model) {
        if (model.isString()) {
            return model.asString();
        }
        if (model.isChat()) {
            return model.asChat().asString();
        }
        return model.isOnly() ? model.asOnly().asString() : "";
    }

    /// Output text goes to `text`, refusal parts to `refusal`.
    private static void appendMessage(ResponseOutputMessage message, StringBuilder text, StringBuilder refusal) {
        for (ResponseOutputMessage.Content content : message.content()) {
            if (content.isOutputText()) {
                text.append(content.asOutputText().text());
            } else if (content.isRefusal()) {
                refusal.append(content.asRefusal().refusal());
            }
        }
    }

    /**
     * Tool calls take precedence over an incomplete status. Without calls, incomplete with
     * max_output_tokens gives LENGTH, and incomplete with any other reason gives STOP.
     */
    private static String finishReason(Response response, boolean calledTools) {
        if (calledTools) {
            return FINISH_TOOL_CALLS;
        }
        // An incomplete stop maps its reason to a finish reason; anything
        // else is STOP.
        if (response.status().map(ResponseStatus.INCOMPLETE::equals).orElse(false)) {
            String reason = incompleteReason(response);
            if (MAX_OUTPUT_TOKENS.equals(reason)) {
                return FINISH_LENGTH;
            }
            if (CONTENT_FILTER.equals(reason)) {
                return FINISH_CONTENT_FILTER;
            }
        }
        return FINISH_STOP;
    }

    /**
     * Empty when details or reason are missing; no finish reason then matches, and the tool-round
     * error shows "()".
     */
    private static String incompleteReason(Response response) {
        return response.incompleteDetails()
                .flatMap(Response.IncompleteDetails::reason)
                .map(Response.IncompleteDetails.Reason::asString)
                .orElse("");
    }

    private static Usage usageOf(Response response) {
        // A response without usage gets an EmptyUsage instead of null.
        return response.usage().<Usage>map(ResponsesResultMapper::usageOf).orElseGet(EmptyUsage::new);
    }

    private static Usage usageOf(ResponseUsage usage) {
        // Math.toIntExact throws ArithmeticException instead of wrapping if any token count
        // exceeds the int range.
        return new DefaultUsage(
                Math.toIntExact(usage.inputTokens()),
                Math.toIntExact(usage.outputTokens()),
                Math.toIntExact(usage.totalTokens()),
                usage,
                usage.inputTokensDetails().cachedTokens(),
                null);
    }
}
