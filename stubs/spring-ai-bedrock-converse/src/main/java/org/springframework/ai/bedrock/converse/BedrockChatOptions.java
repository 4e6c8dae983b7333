/*
 * Stand-in for Spring AI 2.0's spring-ai-bedrock-converse (not published at 2.x; 1.1.x does not
 * fit Spring AI 2.0): chat options of a Bedrock Converse call, the portable options plus the
 * prompt-cache settings.
 */
package org.springframework.ai.bedrock.converse;

import java.util.List;
import java.util.Map;

import org.springframework.ai.bedrock.converse.api.BedrockCacheOptions;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.model.tool.DefaultToolCallingChatOptions;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.tool.ToolCallback;

/** Options of one Bedrock Converse request. */
public class BedrockChatOptions extends DefaultToolCallingChatOptions {

    private final BedrockCacheOptions cacheOptions;

    protected BedrockChatOptions(List<ToolCallback> toolCallbacks, Map<String, Object> toolContext, String model,
                                 Double frequencyPenalty, Integer maxTokens, Double presencePenalty,
                                 List<String> stopSequences, Double temperature, Integer topK, Double topP,
                                 BedrockCacheOptions cacheOptions) {
        super(toolCallbacks, toolContext, model, frequencyPenalty, maxTokens, presencePenalty, stopSequences,
                temperature, topK, topP);
        this.cacheOptions = cacheOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public BedrockCacheOptions getCacheOptions() {
        return cacheOptions;
    }

    @Override
    public Builder mutate() {
        Builder builder = builder().cacheOptions(cacheOptions);
        builder.model(getModel()).frequencyPenalty(getFrequencyPenalty()).maxTokens(getMaxTokens())
                .presencePenalty(getPresencePenalty()).stopSequences(getStopSequences())
                .temperature(getTemperature()).topK(getTopK()).topP(getTopP())
                .toolCallbacks(getToolCallbacks()).toolContext(getToolContext());
        return builder;
    }

    /** Builder of {@link BedrockChatOptions}; a portable ChatOptions builder as well. */
    public static class Builder extends DefaultToolCallingChatOptions.Builder<Builder> {

        private BedrockCacheOptions cacheOptions;

        public Builder cacheOptions(BedrockCacheOptions cacheOptions) {
            this.cacheOptions = cacheOptions;
            return this;
        }

        @Override
        public Builder combineWith(ChatOptions.Builder<?> other) {
            super.combineWith(other);
            if (other instanceof Builder bedrock && bedrock.cacheOptions != null) {
                this.cacheOptions = bedrock.cacheOptions;
            }
            return this;
        }

        @Override
        public BedrockChatOptions build() {
            return new BedrockChatOptions(toolCallbacks, toolContext, model, frequencyPenalty, maxTokens,
                    presencePenalty, stopSequences, temperature, topK, topP, cacheOptions);
        }
    }

    /** The options of {@code options} as Bedrock options, keeping Bedrock-only settings when present. */
    static BedrockChatOptions from(ChatOptions options) {
        if (options instanceof BedrockChatOptions bedrock) {
            return bedrock;
        }
        Builder builder = builder();
        if (options != null) {
            builder.model(options.getModel()).frequencyPenalty(options.getFrequencyPenalty())
                    .maxTokens(options.getMaxTokens()).presencePenalty(options.getPresencePenalty())
                    .stopSequences(options.getStopSequences()).temperature(options.getTemperature())
                    .topK(options.getTopK()).topP(options.getTopP());
            if (options instanceof ToolCallingChatOptions tools) {
                builder.toolCallbacks(tools.getToolCallbacks()).toolContext(tools.getToolContext());
            }
        }
        return builder.build();
    }
}
