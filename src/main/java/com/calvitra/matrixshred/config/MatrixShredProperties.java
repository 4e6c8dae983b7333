/*
 * Holds the Bid Matrix Shred settings bound from matrix-shred.*. They are validated at binding, so
 * out-of-range values fail startup instead of reaching the code that reads them.
 */
package com.calvitra.matrixshred.config;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

/**
 * Tunables for the Bid Matrix Shred feature.
 *
 * <p>Bound to {@code matrix-shred.*}; starts with in-code defaults.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "matrix-shred")
@Validated
public class MatrixShredProperties {

    /** Kill-switch for kicking off new builds. */
    private boolean buildsEnabled = true;

    /** Maximum number of builds running at once. */
    @Min(1)
    private int maxConcurrentBuilds = 2;

    @Valid private Reaper reaper = new Reaper();

    @Data
    public static class Reaper {
        /** Minutes before a build is considered stuck. */
        @Min(1)
        private int stuckMinutes = 5;

        /** How often the reaper sweeps for stuck builds, in milliseconds. */
        @Min(1000)
        private long intervalMs = 60_000;
    }
}
