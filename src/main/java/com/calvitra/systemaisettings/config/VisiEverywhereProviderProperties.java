package com.calvitra.systemaisettings.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Provider configuration for Visi Everywhere, bound from application properties
 * under {@code vt.llm.visi-everywhere.*}.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "vt.llm.visi-everywhere")
public class VisiEverywhereProviderProperties {

    /** Provider framework. */
    private String framework;

    /** Provider base URL. */
    private String endpoint;

    /** Model name. */
    private String model;

    /** API key / credential for the provider. */
    private String apiKey;

    /** Whether the provider is enabled by default; defaults to true. */
    private boolean defaultEnabled = true;
}
