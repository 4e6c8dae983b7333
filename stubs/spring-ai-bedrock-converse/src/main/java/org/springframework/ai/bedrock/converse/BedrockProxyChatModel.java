/*
 * Stand-in for Spring AI 2.0's spring-ai-bedrock-converse (not published at 2.x; the 1.1.x line
 * does not fit Spring AI 2.0): a ChatModel over Amazon Bedrock's Converse and ConverseStream APIs
 * through the AWS SDK clients it is given. It maps system, user, assistant (with tool calls) and
 * tool-response messages to Converse messages, declares the prompt's tools, places prompt-cache
 * points as the options' cache strategy says, and maps the reply's text, tool uses, stop reason and
 * token usage back. Tool execution itself is left to the ChatClient's tool-calling advisor.
 */
package org.springframework.ai.bedrock.converse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.bedrock.converse.api.BedrockCacheStrategy;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.metadata.ChatGenerationMetadata;
import org.springframework.ai.chat.metadata.ChatResponseMetadata;
import org.springframework.ai.chat.metadata.DefaultUsage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.tool.ToolCallback;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

import software.amazon.awssdk.core.document.Document;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.model.CachePointBlock;
import software.amazon.awssdk.services.bedrockruntime.model.CachePointType;
import software.amazon.awssdk.services.bedrockruntime.model.ContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ConversationRole;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseRequest;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseResponse;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamRequest;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamResponseHandler;
import software.amazon.awssdk.services.bedrockruntime.model.InferenceConfiguration;
import software.amazon.awssdk.services.bedrockruntime.model.SystemContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.Tool;
import software.amazon.awssdk.services.bedrockruntime.model.ToolConfiguration;
import software.amazon.awssdk.services.bedrockruntime.model.ToolInputSchema;
import software.amazon.awssdk.services.bedrockruntime.model.ToolResultBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ToolResultContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ToolSpecification;
import software.amazon.awssdk.services.bedrockruntime.model.ToolUseBlock;

/** A Bedrock Converse chat model. */
public class BedrockProxyChatModel implements ChatModel {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final BedrockRuntimeClient client;
    private final BedrockRuntimeAsyncClient asyncClient;
    private final BedrockChatOptions defaultOptions;

    private BedrockProxyChatModel(BedrockRuntimeClient client, BedrockRuntimeAsyncClient asyncClient,
                                  BedrockChatOptions defaultOptions) {
        this.client = client;
        this.asyncClient = asyncClient;
        this.defaultOptions = defaultOptions == null ? BedrockChatOptions.builder().build() : defaultOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public ChatOptions getOptions() {
        return defaultOptions;
    }

    @Override
    public ChatResponse call(Prompt prompt) {
        BedrockChatOptions options = effectiveOptions(prompt);
        Request request = request(prompt, options);
        ConverseResponse response = client.converse(ConverseRequest.builder()
                .modelId(options.getModel())
                .system(request.system())
                .messages(request.messages())
                .inferenceConfig(request.inference())
                .toolConfig(request.tools())
                .build());
        StringBuilder text = new StringBuilder();
        List<AssistantMessage.ToolCall> toolCalls = new ArrayList<>();
        if (response.output() != null && response.output().message() != null) {
            for (ContentBlock block : response.output().message().content()) {
                if (block.text() != null) {
                    text.append(block.text());
                } else if (block.toolUse() != null) {
                    ToolUseBlock use = block.toolUse();
                    toolCalls.add(new AssistantMessage.ToolCall(use.toolUseId(), "function", use.name(),
                            toJson(use.input()).toString()));
                }
            }
        }
        Integer input = response.usage() == null ? null : response.usage().inputTokens();
        Integer output = response.usage() == null ? null : response.usage().outputTokens();
        return response(options.getModel(), text.toString(), toolCalls,
                response.stopReasonAsString(), input, output, response.usage());
    }

    @Override
    public Flux<ChatResponse> stream(Prompt prompt) {
        BedrockChatOptions options = effectiveOptions(prompt);
        Request request = request(prompt, options);
        Sinks.Many<ChatResponse> sink = Sinks.many().unicast().onBackpressureBuffer();
        Map<Integer, String[]> toolUses = new LinkedHashMap<>();
        String[] stopReason = new String[1];
        ConverseStreamResponseHandler handler = ConverseStreamResponseHandler.builder()
                .subscriber(ConverseStreamResponseHandler.Visitor.builder()
                        .onContentBlockStart(start -> {
                            if (start.start() != null && start.start().toolUse() != null) {
                                toolUses.put(start.contentBlockIndex(), new String[] {
                                        start.start().toolUse().toolUseId(), start.start().toolUse().name(), ""});
                            }
                        })
                        .onContentBlockDelta(delta -> {
                            if (delta.delta() == null) {
                                return;
                            }
                            if (delta.delta().text() != null) {
                                sink.tryEmitNext(response(options.getModel(), delta.delta().text(), List.of(), null, null, null, null));
                            } else if (delta.delta().toolUse() != null) {
                                String[] use = toolUses.get(delta.contentBlockIndex());
                                if (use != null) {
                                    use[2] = use[2] + delta.delta().toolUse().input();
                                }
                            }
                        })
                        .onMessageStop(stop -> stopReason[0] = stop.stopReasonAsString())
                        .onMetadata(metadata -> {
                            List<AssistantMessage.ToolCall> calls = new ArrayList<>();
                            toolUses.values().forEach(use -> calls.add(new AssistantMessage.ToolCall(use[0], "function", use[1],
                                    use[2].isBlank() ? "{}" : use[2])));
                            Integer in = metadata.usage() == null ? null : metadata.usage().inputTokens();
                            Integer out = metadata.usage() == null ? null : metadata.usage().outputTokens();
                            sink.tryEmitNext(response(options.getModel(), "", calls, stopReason[0], in, out, metadata.usage()));
                        })
                        .build())
                .onError(sink::tryEmitError)
                .onComplete(sink::tryEmitComplete)
                .build();
        asyncClient.converseStream(ConverseStreamRequest.builder()
                .modelId(options.getModel())
                .system(request.system())
                .messages(request.messages())
                .inferenceConfig(request.inference())
                .toolConfig(request.tools())
                .build(), handler).whenComplete((ignored, error) -> {
                    if (error != null) {
                        sink.tryEmitError(error);
                    }
                });
        return sink.asFlux();
    }

    private BedrockChatOptions effectiveOptions(Prompt prompt) {
        BedrockChatOptions requested = BedrockChatOptions.from(prompt.getOptions());
        BedrockChatOptions.Builder merged = defaultOptions.mutate();
        merged.combineWith(requested.mutate());
        return merged.build();
    }

    private record Request(List<SystemContentBlock> system,
                           List<software.amazon.awssdk.services.bedrockruntime.model.Message> messages,
                           InferenceConfiguration inference, ToolConfiguration tools) {
    }

    private Request request(Prompt prompt, BedrockChatOptions options) {
        BedrockCacheStrategy strategy = options.getCacheOptions() == null || options.getCacheOptions().getStrategy() == null
                ? BedrockCacheStrategy.NONE : options.getCacheOptions().getStrategy();
        List<SystemContentBlock> system = new ArrayList<>();
        List<software.amazon.awssdk.services.bedrockruntime.model.Message> messages = new ArrayList<>();
        for (Message message : prompt.getInstructions()) {
            MessageType type = message.getMessageType();
            if (type == MessageType.SYSTEM) {
                system.add(SystemContentBlock.fromText(message.getText()));
            } else if (type == MessageType.USER) {
                // Only the user message's text is sent here, so any media attached to the message
                // is dropped. The library instead maps such media to Converse image, document or
                // video content blocks.
                messages.add(message(ConversationRole.USER, List.of(ContentBlock.fromText(message.getText()))));
            } else if (type == MessageType.ASSISTANT) {
                AssistantMessage assistant = (AssistantMessage) message;
                List<ContentBlock> content = new ArrayList<>();
                if (assistant.getText() != null && !assistant.getText().isBlank()) {
                    content.add(ContentBlock.fromText(assistant.getText()));
                }
                for (AssistantMessage.ToolCall call : assistant.getToolCalls()) {
                    content.add(ContentBlock.fromToolUse(ToolUseBlock.builder().toolUseId(call.id()).name(call.name())
                            .input(toDocument(parse(call.arguments()))).build()));
                }
                messages.add(message(ConversationRole.ASSISTANT, content));
            } else if (type == MessageType.TOOL) {
                List<ContentBlock> content = new ArrayList<>();
                for (ToolResponseMessage.ToolResponse response : ((ToolResponseMessage) message).getResponses()) {
                    content.add(ContentBlock.fromToolResult(ToolResultBlock.builder().toolUseId(response.id())
                            .content(ToolResultContentBlock.fromText(response.responseData())).build()));
                }
                messages.add(message(ConversationRole.USER, content));
            }
        }
        CachePointBlock cachePoint = CachePointBlock.builder().type(CachePointType.DEFAULT).build();
        if (!system.isEmpty() && (strategy == BedrockCacheStrategy.SYSTEM_ONLY || strategy == BedrockCacheStrategy.SYSTEM_AND_TOOLS
                || strategy == BedrockCacheStrategy.CONVERSATION_HISTORY)) {
            system.add(SystemContentBlock.fromCachePoint(cachePoint));
        }
        if (strategy == BedrockCacheStrategy.CONVERSATION_HISTORY && messages.size() > 1) {
            int last = messages.size() - 2;
            var previous = messages.get(last);
            List<ContentBlock> content = new ArrayList<>(previous.content());
            content.add(ContentBlock.fromCachePoint(cachePoint));
            messages.set(last, message(previous.role(), content));
        }
        List<Tool> tools = new ArrayList<>();
        for (ToolCallback callback : options.getToolCallbacks()) {
            var definition = callback.getToolDefinition();
            tools.add(Tool.fromToolSpec(ToolSpecification.builder().name(definition.name())
                    .description(definition.description())
                    .inputSchema(ToolInputSchema.fromJson(toDocument(parse(definition.inputSchema())))).build()));
        }
        if (!tools.isEmpty() && (strategy == BedrockCacheStrategy.TOOLS_ONLY || strategy == BedrockCacheStrategy.SYSTEM_AND_TOOLS)) {
            tools.add(Tool.fromCachePoint(cachePoint));
        }
        InferenceConfiguration.Builder inference = InferenceConfiguration.builder()
                .maxTokens(options.getMaxTokens())
                .temperature(options.getTemperature() == null ? null : options.getTemperature().floatValue())
                .topP(options.getTopP() == null ? null : options.getTopP().floatValue());
        if (options.getStopSequences() != null && !options.getStopSequences().isEmpty()) {
            inference.stopSequences(options.getStopSequences());
        }
        return new Request(system, messages, inference.build(),
                tools.isEmpty() ? null : ToolConfiguration.builder().tools(tools).build());
    }

    private static software.amazon.awssdk.services.bedrockruntime.model.Message message(ConversationRole role, List<ContentBlock> content) {
        return software.amazon.awssdk.services.bedrockruntime.model.Message.builder().role(role).content(content).build();
    }

    private static ChatResponse response(String model, String text, List<AssistantMessage.ToolCall> toolCalls,
                                         String finishReason, Integer inputTokens, Integer outputTokens, Object nativeUsage) {
        AssistantMessage message = AssistantMessage.builder().content(text).toolCalls(toolCalls).build();
        ChatGenerationMetadata metadata = finishReason == null ? ChatGenerationMetadata.NULL
                : ChatGenerationMetadata.builder().finishReason(finishReason).build();
        ChatResponseMetadata.Builder responseMetadata = ChatResponseMetadata.builder().model(model);
        if (inputTokens != null || outputTokens != null) {
            int in = inputTokens == null ? 0 : inputTokens;
            int out = outputTokens == null ? 0 : outputTokens;
            responseMetadata.usage(new DefaultUsage(in, out, in + out, nativeUsage));
        }
        return new ChatResponse(List.of(new Generation(message, metadata)), responseMetadata.build());
    }

    private static JsonNode parse(String json) {
        try {
            return MAPPER.readTree(json == null || json.isBlank() ? "{}" : json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Document toDocument(JsonNode node) {
        if (node == null || node.isNull()) {
            return Document.fromNull();
        }
        if (node.isObject()) {
            Map<String, Document> map = new LinkedHashMap<>();
            node.fields().forEachRemaining(entry -> map.put(entry.getKey(), toDocument(entry.getValue())));
            return Document.fromMap(map);
        }
        if (node.isArray()) {
            List<Document> list = new ArrayList<>();
            node.forEach(item -> list.add(toDocument(item)));
            return Document.fromList(list);
        }
        if (node.isBoolean()) {
            return Document.fromBoolean(node.booleanValue());
        }
        if (node.isIntegralNumber()) {
            return Document.fromNumber(node.longValue());
        }
        if (node.isNumber()) {
            return Document.fromNumber(node.decimalValue());
        }
        return Document.fromString(node.asText());
    }

    static JsonNode toJson(Document document) {
        if (document == null || document.isNull()) {
            return MAPPER.nullNode();
        }
        if (document.isMap()) {
            var object = MAPPER.createObjectNode();
            document.asMap().forEach((key, value) -> object.set(key, toJson(value)));
            return object;
        }
        if (document.isList()) {
            var array = MAPPER.createArrayNode();
            document.asList().forEach(item -> array.add(toJson(item)));
            return array;
        }
        if (document.isBoolean()) {
            return MAPPER.getNodeFactory().booleanNode(document.asBoolean());
        }
        if (document.isNumber()) {
            return MAPPER.getNodeFactory().numberNode(document.asNumber().bigDecimalValue());
        }
        return MAPPER.getNodeFactory().textNode(document.asString());
    }

    /** Builder of {@link BedrockProxyChatModel}. */
    public static final class Builder {
        private BedrockRuntimeClient client;
        private BedrockRuntimeAsyncClient asyncClient;
        private BedrockChatOptions options;

        public Builder bedrockRuntimeClient(BedrockRuntimeClient client) {
            this.client = client;
            return this;
        }

        public Builder bedrockRuntimeAsyncClient(BedrockRuntimeAsyncClient asyncClient) {
            this.asyncClient = asyncClient;
            return this;
        }

        public Builder options(BedrockChatOptions options) {
            this.options = options;
            return this;
        }

        /**
         * Clients that were not set stay null here, so call works only with the sync client and
         * stream only with the async one. The library's builder instead creates any missing
         * Bedrock runtime client from its region and credentials settings.
         */
        public BedrockProxyChatModel build() {
            return new BedrockProxyChatModel(client, asyncClient, options);
        }
    }
}
