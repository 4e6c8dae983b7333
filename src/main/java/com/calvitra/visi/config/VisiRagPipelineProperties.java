/*
 * Holds numeric limits bound from configuration under vt.visi.rag, with defaults used when unset.
 * @Validated with @Min rejects any value below 1 at binding, and Lombok @Data generates the
 * accessors Spring binds through.
 */
package com.calvitra.visi.config;

import jakarta.validation.constraints.Min;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

@Data
@Configuration
@ConfigurationProperties(prefix = "vt.visi.rag")
@Validated
public class VisiRagPipelineProperties {

    @Min(1)
    private int maxMergedChunks = 60;

    @Min(1)
    private int maxContextChars = 160000;

    @Min(1)
    private int smallScopeWordThreshold = 4000;

    @Min(1)
    private int smallScopeMaxDocuments = 10;

    @Min(1)
    private int maxEvaluatorChunks = 20;

    @Min(1)
    private int maxRetrievalAttempts = 2;
}
