package com.calvitra.systemaisettings.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/** The analysis LLM on Azure OpenAI, used when {@code vt.llm.analysis.provider=azure-openai}. */
@Configuration
@ConfigurationProperties(prefix = "vt.llm.analysis.azure-openai")
@Data
public class AzureOpenAiProviderProperties {

    private String endpoint;

    private String apiKey;

    private String model;
}
