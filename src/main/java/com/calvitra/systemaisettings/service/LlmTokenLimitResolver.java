/*
 * Finds the output token budget for a provider, model and flow, using a stored tuned value when
 * one exists and the caller's default otherwise. resolveMaxOutputTokens delegates to
 * findTunedMaxOutputTokens, which rejects a missing provider or model before it queries the
 * repository. Every call reaches the repository, because nothing is cached. The FLOW_ constants
 * are the flow names passed as lookup keys.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.repository.LlmFlowSettingRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Resolver for per-(provider, model, flow) output token budgets, falling back to the configured default when no
 * tuned value exists.
 *
 * <p>This resolver reads only the {@code max_output_tokens} axis.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LlmTokenLimitResolver {

    // ===== Flow registry constants =====
    // Flow names used to look up per-flow output tuning.

    /** Chat flow. */
    public static final String FLOW_VISI_CHAT = "visi-chat";

    /** RAG planner. */
    public static final String FLOW_VISI_RAG_PLANNER = "visi-rag-planner";

    /** RAG evaluator. */
    public static final String FLOW_VISI_RAG_EVALUATOR = "visi-rag-evaluator";

    /** Proposal outline drafting. */
    public static final String FLOW_PROPOSAL_OUTLINE = "proposal-outline";

    /** Technical alignment. */
    public static final String FLOW_TECHNICAL_ALIGNMENT = "technical-alignment";

    /** Proposal outline refinement. */
    public static final String FLOW_PROPOSAL_OUTLINE_REFINEMENT = "proposal-outline-refinement";

    /** Writing rephrase. */
    public static final String FLOW_WRITING_REPHRASE = "writing-rephrase";

    /** Writing simplification. */
    public static final String FLOW_WRITING_SIMPLIFY = "writing-simplify";

    /**
     * The only source of tuned values, queried on every resolve call.
     */
    private final LlmFlowSettingRepository flowSettingRepository;

    /**
     * Resolves the effective {@code max_output_tokens} for a (provider, model, flow) triple against a config
     * fallback. No cache.
     *
     * @param provider       the configured provider name
     * @param model          the model identifier (e.g. {@code gpt-4o})
     * @param flowName       one of the {@code FLOW_*} constants on this class, or any other flow name
     * @param configFallback value used when no tuned value exists
     */
    public int resolveMaxOutputTokens(String provider, String model, String flowName, int configFallback) {
        // With a fallback of 4096, a stored 8192 returns 8192, and no stored value returns 4096.
        Optional<Integer> tuned = findTunedMaxOutputTokens(provider, model, flowName);
        if (tuned.isEmpty()) {
            return configFallback;
        }

        int effective = tuned.get();
        // Logs only when the tuned value differs, so a stored value equal to the default stays
        // silent.
        if (effective != configFallback) {
            log.debug("Flow '{}' on (provider={}, model={}) max-output-tokens resolved {} -> {}",
                    flowName, provider, model, configFallback, effective);
        }
        return effective;
    }

    /**
     * Direct lookup of the tuned {@code max_output_tokens}. Returns empty when provider or model is missing or
     * blank, or when the repository has no value (in either case the caller should fall back to the configured
     * default).
     */
    public Optional<Integer> findTunedMaxOutputTokens(String provider, String model, String flowName) {
        // The repository never sees a blank provider or model; flowName is not checked and is
        // passed through as given, including null.
        if (provider == null || provider.isBlank() || model == null || model.isBlank()) {
            return Optional.empty();
        }
        // An empty result here makes resolveMaxOutputTokens use its fallback.
        return flowSettingRepository.findMaxOutputTokens(provider, model, flowName);
    }

}
