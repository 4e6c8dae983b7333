/*
 * Reads opportunity.datasource.piee.enabled once at construction, treating an absent property as
 * true. PieeConfig and PieeJobChainer treat absence as false, so isEnabled can return true while
 * no PIEE job or chainer is registered.
 */
package com.calvitra.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Holder for the {@code opportunity.datasource.piee.enabled} switch of the
 * PIEE opportunity-ingest module.
 * <p>
 * Defaults to {@code true}.
 */
@Component
public class PieeSettings {

    private final boolean enabled;

    public PieeSettings(
            @Value("${opportunity.datasource.piee.enabled:true}") boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the raw {@code opportunity.datasource.piee.enabled} flag.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
