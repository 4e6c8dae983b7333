/*
 * Declares the installer bean; the method is static so the post-processor can be created without
 * first instantiating this configuration class.
 */
package com.calvitra.sse.mvc;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the post-processor that installs the Spring MVC SSE readiness gate.
 */
@Configuration
public class SseReadinessConfiguration {

    @Bean
    static SseReadinessHandlerInstaller sseReadinessHandlerInstaller() {
        return new SseReadinessHandlerInstaller();
    }
}
