/*
 * Refuses a call whose prompt is estimated to exceed a token limit before it reaches the model,
 * so an oversized prompt fails fast instead of being rejected (or silently truncated) by the
 * provider. Tokens are estimated as one per CHARS_PER_TOKEN characters of all prompt messages.
 */
package com.calvitra.technicalalignment.llm.advisor;

import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.chat.messages.Message;
import org.springframework.core.Ordered;

public class PromptLengthGuardAdvisor implements CallAdvisor {

    /** Characters counted as one token in the estimate. */
    static final int CHARS_PER_TOKEN = 4;

    private final int maxPromptTokens;

    public PromptLengthGuardAdvisor(int maxPromptTokens) {
        this.maxPromptTokens = maxPromptTokens;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE + 1;
    }

    @Override
    public ChatClientResponse adviseCall(ChatClientRequest request, CallAdvisorChain chain) {
        long chars = 0;
        for (Message message : request.prompt().getInstructions()) {
            chars += message.getText() == null ? 0 : message.getText().length();
        }
        long estimatedTokens = (chars + CHARS_PER_TOKEN - 1) / CHARS_PER_TOKEN;
        if (maxPromptTokens > 0 && estimatedTokens > maxPromptTokens) {
            throw new IllegalArgumentException("Prompt of about " + estimatedTokens
                    + " tokens exceeds the limit of " + maxPromptTokens + " tokens");
        }
        return chain.nextCall(request);
    }
}
