package com.calvitra.systemaisettings.config;

import com.calvitra.systemaisettings.service.ImageGenerationDeploymentProvider;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The image-generation provider set in deployment configuration
 * ({@value ImageGenerationDeploymentProvider#PREFIX}.*). {@code provider} is an AiFramework
 * property key; {@code region} and {@code authMethod} apply to Bedrock only.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = ImageGenerationDeploymentProvider.PREFIX)
public class ImageGenerationProviderProperties {

    private String provider;

    private String endpoint;

    private String model;

    private String apiKey;

    private String region;

    private String authMethod;

    private boolean defaultEnabled = true;
}
