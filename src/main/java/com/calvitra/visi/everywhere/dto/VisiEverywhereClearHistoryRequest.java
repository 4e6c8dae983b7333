/*
 * Names the page, and optionally a conversation, whose history is to be cleared. validate requires
 * only a page context and applies its limits, leaving conversationId unchecked and possibly null.
 */
package com.calvitra.visi.everywhere.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/** Request shape for clearing a page's conversation history, optionally naming the conversation. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VisiEverywhereClearHistoryRequest(VisiPageContext pageContext, Integer conversationId) {

    public VisiEverywhereClearHistoryRequest(VisiPageContext pageContext) {
        this(pageContext, null);
    }

    public void validate() {
        if (pageContext == null) {
            throw new IllegalArgumentException("pageContext is required");
        }
        pageContext.validate();
    }
}
