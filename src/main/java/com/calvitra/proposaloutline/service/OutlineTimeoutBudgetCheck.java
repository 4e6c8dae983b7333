/*
 * Runs one check once the application is ready, comparing the outline wait budget against the
 * longest time the model HTTP client may spend on one call, which is the response time-out times
 * the attempt count. The outcome is only a log warning and nothing is blocked; the boolean result
 * is there for direct callers of the check.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.systemaisettings.config.LlmHttpPoolProperties;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Warns at startup when one HTTP call to the model, counting all of its
 * retries, may take as long as or longer than the outline wait budget.
 *
 * <p>If one HTTP call is allowed longer than the wait budget, the wait runs
 * out first and slow calls are abandoned while the provider is still
 * answering. This only warns and lets the operator decide.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OutlineTimeoutBudgetCheck {

    private final LlmHttpPoolProperties httpPoolProperties;

    /**
     * How long outline generation waits for model calls, in seconds.
     */
    @Value("${proposal.outline.llm.timeout.seconds:930}")
    private long outlineWaitSeconds;

    /**
     * Fires after the context has started, so the injected properties and the bound wait value are
     * both in place.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        warnIfBudgetsConflict();
    }

    /**
     * @return {@code true} when a warning was logged, {@code false} when the
     *         budgets fit together (nothing logged).
     */
    boolean warnIfBudgetsConflict() {
        // A zero or negative wait is reported on its own, before the HTTP budget is computed, and
        // counts as a conflict.
        if (outlineWaitSeconds <= 0) {
            log.warn("proposal.outline.llm.timeout.seconds is {}, which is not a usable wait", outlineWaitSeconds);
            return true;
        }
        Duration httpCallBudget = effectiveHttpCallBudget();
        // Whole seconds are compared and equality warns: a 300s time-out with 2 retries gives
        // 900s, which fits under the default 930s, while 3 retries gives 1200s and warns.
        if (httpCallBudget.toSeconds() < outlineWaitSeconds) {
            return false;
        }
        log.warn("Outline generation waits {}s but one HTTP attempt may take up to {}s "
                        + "(vt.llm.http.response-timeout x (vt.llm.http.max-retries + 1) = {}s x {}). "
                        + "Slow calls will be abandoned while the provider is still answering; "
                        + "raise proposal.outline.llm.timeout.seconds above it.",
                outlineWaitSeconds,
                httpCallBudget.toSeconds(),
                httpPoolProperties.getResponseTimeout().toSeconds(),
                httpPoolProperties.getMaxRetries() + 1);
        return true;
    }

    /**
     * The response time-out bounds each attempt, and the first attempt plus
     * every retry each get their own.
     */
    private Duration effectiveHttpCallBudget() {
        // Clamped to at least one attempt, so a negative retry count, or one whose increment
        // overflows, still yields one response time-out rather than a zero or negative budget.
        int attempts = Math.max(1, httpPoolProperties.getMaxRetries() + 1);
        return httpPoolProperties.getResponseTimeout().multipliedBy(attempts);
    }
}
