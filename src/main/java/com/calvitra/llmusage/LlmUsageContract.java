/*
 * Holds the order value for the usage advisor, set 1000 places ahead of Spring's lowest
 * precedence.
 */
package com.calvitra.llmusage;

import org.springframework.core.Ordered;

/**
 * Shared constants for working with the LLM usage pipeline.
 */
public final class LlmUsageContract {

    /** The order of the advisor that feeds the usage recorder. */
    public static final int USAGE_ADVISOR_ORDER = Ordered.LOWEST_PRECEDENCE - 1000;

    private LlmUsageContract() {
    }
}
