/*
 * Stand-in for Spring AI 2.0's spring-ai-bedrock-converse (not published at 2.x; the 1.1.x line
 * does not fit Spring AI 2.0): where prompt-cache points are placed in a Converse request.
 */
package org.springframework.ai.bedrock.converse.api;

/** Which parts of a Converse request end with a prompt-cache point. */
public enum BedrockCacheStrategy {
    NONE,
    SYSTEM_ONLY,
    TOOLS_ONLY,
    SYSTEM_AND_TOOLS,
    CONVERSATION_HISTORY
}
