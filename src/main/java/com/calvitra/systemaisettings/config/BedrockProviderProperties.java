/*
 * Binds and validates the Bedrock model, region and timeout settings under
 * vt.llm.analysis.bedrock; only the model has no default and stays null unless configured.
 */
package com.calvitra.systemaisettings.config;

import jakarta.validation.constraints.Min;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

@Configuration
@ConfigurationProperties(prefix = "vt.llm.analysis.bedrock")
@Validated
@Data
public class BedrockProviderProperties {

    private String model;

    private String region = "us-west-2";

    /**
     * Per-request deadline for Bedrock calls, in seconds.
     */
    private int timeoutSeconds = 900;

    /**
     * Maximum idle time between stream events, in seconds; must be at least 1.
     */
    @Min(1)
    private int streamIdleTimeoutSeconds = 180;
}
