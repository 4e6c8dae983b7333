package com.calvitra.systemaisettings.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The LLM frameworks an installation can be configured with. The enum name is what is stored in
 * the database; the property key is the lower-case spelling used in deployment properties
 * ({@code vt.llm.*.provider}, {@code vt.llm.models-without-temperature}) and in usage attribution.
 */
@Getter
@RequiredArgsConstructor
public enum AiFramework {
    OPENAI("openai", "OpenAI"),
    AZURE_OPENAI("azure-openai", "Azure OpenAI"),
    OLLAMA("ollama", "Ollama"),
    BEDROCK("bedrock", "Amazon Bedrock"),
    LITELLM("litellm", "LiteLLM");

    private final String propertyKey;
    /** The provider's name as shown to users. */
    private final String value;
}
