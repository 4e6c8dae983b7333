/*
 * Stand-in for Spring AI 2.0's spring-ai-bedrock-converse (not published at 2.x): the prompt-cache
 * settings of a Bedrock chat request.
 */
package org.springframework.ai.bedrock.converse.api;

/** Prompt-cache settings: the strategy placing cache points. */
public class BedrockCacheOptions {

    private BedrockCacheStrategy strategy = BedrockCacheStrategy.NONE;

    public static Builder builder() {
        return new Builder();
    }

    public BedrockCacheStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(BedrockCacheStrategy strategy) {
        this.strategy = strategy;
    }

    public static class Builder {
        private final BedrockCacheOptions options = new BedrockCacheOptions();

        public Builder strategy(BedrockCacheStrategy strategy) {
            options.setStrategy(strategy);
            return this;
        }

        public BedrockCacheOptions build() {
            return options;
        }
    }
}
