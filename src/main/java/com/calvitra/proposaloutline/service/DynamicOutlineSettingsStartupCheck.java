/*
 * Runs once when the application is ready and asks the feature provider resolver for the Proposal
 * Outline settings. If the settings come back but cannot be named, or the resolver throws its
 * not-configured exception, it logs the missing-settings warning. Any other runtime failure logs
 * the unverifiable warning with the exception's simple class name. Nothing propagates out of the
 * check, so startup always continues, and the boolean result only says whether a warning was
 * logged.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.llmconfig.exception.LlmFeatureNotConfiguredException;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.systemaisettings.dto.ResolvedProviderSettings;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Surfaces a Proposal Outline configuration that cannot generate at startup,
 * so an operator notices it before a generation request is refused.
 *
 * <p>It is advisory rather than fatal. A warning leaves the application running
 * rather than refusing to start it over one feature's provider, and it stays
 * quiet while the resolved configuration is usable. It runs once, when the
 * application is ready.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DynamicOutlineSettingsStartupCheck {

    /**
     * The unnameable-result path and the not-configured path share this text, so an operator sees
     * one message for both; package visibility lets same-package code compare against the exact
     * wording.
     */
    static final String MISSING_GEN_AI_SETTINGS_WARNING =
            "Proposal Outline has no enabled, usable provider at startup — every "
                    + "outline generation request will be refused until one is "
                    + "configured. Check its feature assignment or the "
                    // prose reference to the property key — not a runtime lookup
                    + "vt.llm.analysis.* fallback; an assignment may be "
                    + "intentionally disabled.";

    /**
     * Logged when the resolver cannot rule on the settings. The rest of the
     * application stays up: this is about one feature's settings, not the platform.
     */
    static final String UNVERIFIABLE_GEN_AI_SETTINGS_WARNING =
            "Could not verify the Proposal Outline provider configuration at "
                    + "startup — check configuration and database availability.";

    private final LlmFeatureProviderResolver llmFeatureProviderResolver;

    /**
     * Spring calls this after the context publishes ApplicationReadyEvent, when every bean,
     * including the resolver, is built.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        warnIfMissingGenAiSettings();
    }

    /**
     * Logs a warning when Proposal Outline cannot resolve a nameable provider at
     * startup.
     *
     * <p>The two failure paths are deliberately different in what they say. A
     * {@code LlmFeatureNotConfiguredException} is a known condition and is worded as
     * one. Anything else the resolver throws is <em>not</em> necessarily bad
     * configuration, so it is reported as unverifiable, with the cause's type.
     *
     * @return whether a warning was emitted, so a test can assert it without
     *     leaning on its own log appender
     */
    @SuppressWarnings("LoggingCodeBlocksCheck")
    boolean warnIfMissingGenAiSettings() {
        try {
            // Resolution and the nameability test sit inside one try block, so a failure in either
            // reaches the catch clauses below instead of the event publisher.
            if (ResolvedProviderSettings.isNameable(
                    llmFeatureProviderResolver.resolve(LlmFeature.PROPOSAL_OUTLINE))) {
                // Usable settings produce no log output, and false tells the caller nothing was
                // reported.
                return false;
            }
            log.warn(MISSING_GEN_AI_SETTINGS_WARNING);
            return true;
        } catch (LlmFeatureNotConfiguredException e) {
            // No configured provider is the same operator action as an unusable one
            log.warn(MISSING_GEN_AI_SETTINGS_WARNING);
            return true;
        } catch (RuntimeException e) {
            // Not a known configuration fault: the caller cannot tell a broken
            // configuration from an outage
            log.warn("{} Cause: {}",
                    UNVERIFIABLE_GEN_AI_SETTINGS_WARNING, e.getClass().getSimpleName());
            // Only the exception's class name is logged, not its message or stack trace; true is
            // returned here too, so the result says a warning was emitted but not which one.
            return true;
        }
    }
}
