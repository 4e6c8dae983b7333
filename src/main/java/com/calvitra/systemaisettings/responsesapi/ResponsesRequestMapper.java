/*
 * Builds one ResponseCreateParams per prompt. It resolves the effective options and converts every
 * message, in order, into input items. It then copies only the token, sampling, reasoning and
 * parallel-tool settings that are set, and adds function tools and custom headers. Assistant
 * messages go through ResponsesReplay first, so a recorded round is resent as stored, and only
 * other assistant messages are rebuilt from text and tool calls. requestOptions resolves the same
 * prompt separately and carries only the timeout.
 */
package com.calvitra.systemaisettings.responsesapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.openai.core.JsonValue;
import com.openai.core.ObjectMappers;
import com.openai.core.RequestOptions;
import com.openai.models.Reasoning;
import com.openai.models.ReasoningEffort;
import com.openai.models.responses.EasyInputMessage;
import com.openai.models.responses.FunctionTool;
import com.openai.models.responses.ResponseCreateParams;
import com.openai.models.responses.ResponseFunctionToolCall;
import com.openai.models.responses.ResponseIncludable;
import com.openai.models.responses.ResponseInputItem;
import com.openai.models.responses.Tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/// Translates a Spring AI [Prompt] into a Responses API create request, and the
/// per-call options into request options (the client timeout). It owns no
/// wire I/O.
///
/// Tools on the options are advertised to the model as function tools but
/// never executed here. The whole message history is sent every turn; when
/// `store` is off, encrypted reasoning content is requested via `include`.
final class ResponsesRequestMapper {

    private static final TypeReference<Map<String, Object>> JSON_OBJECT = new TypeReference<>() {
    };

    /**
     * Fallback both for a prompt without OpenAiChatOptions and for a blank model name on prompt
     * options.
     */
    private final OpenAiChatOptions defaults;
    private final ToolCallingManager toolCallingManager;
    /**
     * Fixed per mapper, not per prompt; it sets both the request's store flag and whether
     * encrypted reasoning is included.
     */
    private final boolean store;

    ResponsesRequestMapper(OpenAiChatOptions defaults, ToolCallingManager toolCallingManager, boolean store) {
        this.defaults = defaults;
        this.toolCallingManager = toolCallingManager;
        this.store = store;
    }

    ResponseCreateParams toRequest(Prompt prompt) {
        OpenAiChatOptions options = optionsOf(prompt);
        List<Message> messages = prompt.getInstructions();
        ResponseCreateParams.Builder request = ResponseCreateParams.builder()
                .model(modelOf(options))
                .input(ResponseCreateParams.Input.ofResponse(inputOf(messages)))
                .store(store);
        if (!store) {
            request.addInclude(ResponseIncludable.REASONING_ENCRYPTED_CONTENT);
        }
        // The max-completion-tokens setting wins over max tokens. For example, 500 and 1000 send
        // 500, and both null sends no output limit.
        Integer maxOutputTokens = options.getMaxCompletionTokens() != null
                ? options.getMaxCompletionTokens()
                : options.getMaxTokens();
        if (maxOutputTokens != null) {
            request.maxOutputTokens(maxOutputTokens.longValue());
        }
        if (options.getTemperature() != null) {
            request.temperature(options.getTemperature());
        }
        if (options.getTopP() != null) {
            request.topP(options.getTopP());
        }
        // A null or blank effort leaves reasoning off; any other string is passed to
        // ReasoningEffort.of as given, with no check here.
        if (StringUtils.hasText(options.getReasoningEffort())) {
            request.reasoning(Reasoning.builder()
                    .effort(ReasoningEffort.of(options.getReasoningEffort()))
                    .build());
        }
        if (options.getParallelToolCalls() != null) {
            request.parallelToolCalls(options.getParallelToolCalls());
        }
        // An empty tool list leaves the tools field off the request entirely.
        List<Tool> tools = toolsOf(options);
        if (!tools.isEmpty()) {
            request.tools(tools);
        }
        // Custom headers are added to this request as additional headers.
        if (!CollectionUtils.isEmpty(options.getCustomHeaders())) {
            options.getCustomHeaders().forEach(request::putAdditionalHeader);
        }
        return request.build();
    }

    RequestOptions requestOptions(Prompt prompt) {
        OpenAiChatOptions options = optionsOf(prompt);
        RequestOptions.Builder requestOptions = RequestOptions.builder();
        // Without a timeout on the options, the request options add none, so the client's own
        // timeout applies.
        if (options.getTimeout() != null) {
            requestOptions.timeout(options.getTimeout());
        }
        return requestOptions.build();
    }

    /// The prompt's options are used only when they are [OpenAiChatOptions];
    /// any other prompt takes this mapper's defaults.
    private OpenAiChatOptions optionsOf(Prompt prompt) {
        ChatOptions options = prompt.getOptions();
        return options instanceof OpenAiChatOptions openAiOptions ? openAiOptions : defaults;
    }

    private String modelOf(OpenAiChatOptions options) {
        // The model falls back to the defaults even when the prompt's own options are otherwise
        // used.
        return StringUtils.hasText(options.getModel()) ? options.getModel() : defaults.getModel();
    }

    private static List<ResponseInputItem> inputOf(List<Message> messages) {
        List<ResponseInputItem> input = new ArrayList<>();
        for (Message message : messages) {
            // Messages keep their order in the input; the casts rely on each message's type
            // matching its class, and any other message type is dropped without error.
            switch (message.getMessageType()) {
                case SYSTEM -> input.add(text(EasyInputMessage.Role.SYSTEM, message.getText()));
                case USER -> input.add(userText((UserMessage) message));
                case ASSISTANT -> input.addAll(assistantItems((AssistantMessage) message));
                case TOOL -> input.addAll(toolOutputs((ToolResponseMessage) message));
                default -> {
                }
            }
        }
        return input;
    }

    private static ResponseInputItem userText(UserMessage message) {
        // A user message with media fails the whole request rather than being sent without its
        // attachments.
        if (!CollectionUtils.isEmpty(message.getMedia())) {
            throw new IllegalArgumentException("The Responses API path does not send media attachments");
        }
        return text(EasyInputMessage.Role.USER, message.getText());
    }

    /// A round recorded by [ResponsesReplay] replays verbatim (reasoning and
    /// function-call items intact); any other assistant message is rebuilt as
    /// plain text and function-call items.
    private static List<ResponseInputItem> assistantItems(AssistantMessage message) {
        // A recording that cannot be parsed throws from decode, and no rebuilt version is sent in
        // its place.
        return ResponsesReplay.decode(message).orElseGet(() -> rebuiltAssistantItems(message));
    }

    private static List<ResponseInputItem> rebuiltAssistantItems(AssistantMessage message) {
        List<ResponseInputItem> items = new ArrayList<>();
        // Blank text is skipped. For example, text "Checking" with two tool calls gives three
        // items, while tool calls alone give only function-call items.
        if (StringUtils.hasText(message.getText())) {
            items.add(text(EasyInputMessage.Role.ASSISTANT, message.getText()));
        }
        for (AssistantMessage.ToolCall call : message.getToolCalls()) {
            // A rebuilt call carries only call id, name and arguments; the call id must match the
            // id on the later tool response so the API can pair them.
            items.add(ResponseInputItem.ofFunctionCall(ResponseFunctionToolCall.builder()
                    .callId(call.id())
                    .name(call.name())
                    .arguments(call.arguments())
                    .build()));
        }
        return items;
    }

    private static List<ResponseInputItem> toolOutputs(ToolResponseMessage message) {
        // One function-call output per tool response, paired by id; null response data is sent as
        // an empty string.
        return message.getResponses().stream()
                .map(response -> ResponseInputItem.ofFunctionCallOutput(
                        ResponseInputItem.FunctionCallOutput.builder()
                                .callId(response.id())
                                .output(response.responseData() == null ? "" : response.responseData())
                                .build()))
                .toList();
    }

    private static ResponseInputItem text(EasyInputMessage.Role role, String text) {
        return ResponseInputItem.ofEasyInputMessage(EasyInputMessage.builder()
                .role(role)
                .content(text == null ? "" : text)
                .build());
    }

    private List<Tool> toolsOf(OpenAiChatOptions options) {
        // The manager turns the options' tool settings into definitions; it is never asked to
        // execute a tool.
        List<ToolDefinition> definitions = toolCallingManager.resolveToolDefinitions(options);
        return definitions.stream().map(ResponsesRequestMapper::functionTool).toList();
    }

    private static Tool functionTool(ToolDefinition definition) {
        FunctionTool.Parameters.Builder parameters = FunctionTool.Parameters.builder();
        // Each top-level schema key becomes one parameter property. For example, a schema with
        // type, properties and required yields three properties.
        schemaOf(definition).forEach((key, value) -> parameters.putAdditionalProperty(key, JsonValue.from(value)));
        return Tool.ofFunction(FunctionTool.builder()
                .name(definition.name())
                .description(definition.description())
                .parameters(parameters.build())
                // Schemas are sent in non-strict mode.
                .strict(false)
                .build());
    }

    private static Map<String, Object> schemaOf(ToolDefinition definition) {
        if (!StringUtils.hasText(definition.inputSchema())) {
            // A tool with no schema is described as an object with no properties, in the same map
            // shape a parsed schema has.
            return new LinkedHashMap<>(Map.of("type", "object", "properties", Map.of()));
        }
        try {
            // A schema that is not valid JSON, or is not a JSON object, throws
            // IllegalArgumentException naming the tool.
            return ObjectMappers.jsonMapper().readValue(definition.inputSchema(), JSON_OBJECT);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(
                    "Tool '" + definition.name() + "' has an unreadable input schema", e);
        }
    }
}
