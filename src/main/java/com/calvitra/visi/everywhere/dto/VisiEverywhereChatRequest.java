/*
 * Carries one chat question and the page it is asked on. The canonical constructor accepts
 * anything, so validate must run before use; it checks the prompt and then applies the page
 * context's own limits.
 */
package com.calvitra.visi.everywhere.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang3.StringUtils;

/**
 * Request shape for one chat question on a page.
 *
 * <p>{@code conversationId} is optional and names the conversation the turn belongs to. {@code startNewConversation}
 * asks for a new conversation and defaults to {@code false}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VisiEverywhereChatRequest(String userPrompt, VisiPageContext pageContext, Integer conversationId,
        boolean startNewConversation) {

    /** Upper bound on the prompt's length. */
    public static final int MAX_PROMPT_LENGTH = 4000;

    /** A request with no conversation id that does not ask for a new conversation. */
    public VisiEverywhereChatRequest(String userPrompt, VisiPageContext pageContext) {
        this(userPrompt, pageContext, null, false);
    }

    public void validate() {
        if (StringUtils.isBlank(userPrompt)) {
            throw new IllegalArgumentException("userPrompt must not be blank");
        }
        // Length is counted in UTF-16 chars as String.length reports them, so a prompt of exactly
        // 4000 passes and one of 4001 fails.
        if (userPrompt.length() > MAX_PROMPT_LENGTH) {
            throw new IllegalArgumentException("userPrompt exceeds " + MAX_PROMPT_LENGTH + " chars");
        }
        if (pageContext == null) {
            throw new IllegalArgumentException("pageContext is required");
        }
        // Runs only after the null check above, because validate on the context normalizes it
        // first.
        pageContext.validate();
    }
}
