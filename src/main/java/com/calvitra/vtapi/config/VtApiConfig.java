/*
 * Binds the "vtapi" configuration properties into one mutable bean whose defaults apply when a key
 * is absent. Spring checks the annotated constraints when it binds the properties, so a blank
 * endpoint or key, or a value below its minimum, stops startup. The post-construct hook then
 * checks the one rule that spans two fields.
 */
package com.calvitra.vtapi.config;

import jakarta.annotation.PostConstruct;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

@Configuration
@ConfigurationProperties(prefix = "vtapi")
@Data
@Validated
public class VtApiConfig {
    @NotBlank
    private String docsEndpoint;

    @NotBlank
    private String urlEndpoint;

    @NotBlank
    private String apiKey;

    @Min(1)
    private int pollIntervalSeconds = 5;

    @Min(1)
    private int pollMaxWaitSeconds = 300;

    @Min(1)
    private int connectTimeoutSeconds = 10;

    @Min(1)
    private int readTimeoutSeconds = 60;

    @Min(1)
    private int longSentenceWordCount = 25;

    @Min(1)
    private int veryLongSentenceWordCount = 40;

    @Min(1)
    private int maxTextLength = 1_000_000;

    /**
     * This is the only field whose floor is 100 rather than 1, so a configured value of 50 is
     * rejected at binding.
     */
    @Min(100)
    private int analysisPollIntervalMillis = 1000;

    @Min(1)
    private int analysisMaxRequestBytes = 15_000_000;

    @Min(1)
    private int executorCoreSize = 4;

    @Min(1)
    private int executorMaxSize = 20;

    @Min(1)
    private int executorQueueCapacity = 100;

    @Min(1)
    private int pollSchedulerPoolSize = 1;

    @Min(1)
    private int pollInflightLimit = 500;

    /**
     * Annotations check each field alone, so this hook checks that the max size is at least the
     * core size. For example, core 8 with the default max 20 passes, while core 8 with max 4
     * throws and the context fails to start.
     */
    @PostConstruct
    void validateExecutorSizing() {
        if (executorMaxSize < executorCoreSize) {
            throw new IllegalStateException("vtapi.executor-max-size ("
                    + executorMaxSize + ") must be >= vtapi.executor-core-size ("
                    + executorCoreSize + ")");
        }
    }
}
