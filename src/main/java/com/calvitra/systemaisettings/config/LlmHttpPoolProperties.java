/*
 * Binds the connection-pool, timeout and retry settings for LLM HTTP calls under vt.llm.http, each
 * falling back to the default shown when unconfigured.
 */
package com.calvitra.systemaisettings.config;

import java.time.Duration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "vt.llm.http")
@Data
public class LlmHttpPoolProperties {

    private int maxConnections = 50;

    private Duration maxIdleTime = Duration.ofSeconds(30);

    private Duration maxLifeTime = Duration.ofMinutes(5);

    private Duration evictInBackground = Duration.ofSeconds(60);

    /**
     * How long a caller may wait for a pooled connection once all 50 are in use.
     */
    private Duration pendingAcquireTimeout = Duration.ofSeconds(10);

    private Duration connectTimeout = Duration.ofSeconds(10);

    /**
     * HTTP response deadline for LLM calls; 15 minutes by default.
     */
    private Duration responseTimeout = Duration.ofSeconds(900);

    /**
     * Maximum retry attempts; defaults to 0.
     */
    private int maxRetries = 0;
}
