package com.calvitra.systemaisettings.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/** The analysis LLM behind a LiteLLM proxy, used when {@code vt.llm.analysis.provider=litellm}. */
@Configuration
@ConfigurationProperties(prefix = "vt.llm.analysis.litellm")
@Data
public class LiteLlmProviderProperties {

    private String endpoint;

    private String bearerToken;

    private String model;
}
