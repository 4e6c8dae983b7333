/*
 * Produces a proposal outline as JSON by calling the model on a dedicated executor. It returns an
 * LlmInvocation that pairs the future with an LlmCallScope. The worker pins the provider for
 * PROPOSAL_OUTLINE, runs generateOutline inside the scope, and always marks the scope terminated.
 * generateOutline resolves an output-token budget, clamps it to the ceiling, optionally halves it,
 * makes one attempt, and retries once at the ceiling when the reply was cut off below it. The
 * chosen attempt's parsed map is written back out as a JSON string, and failures surface as
 * LlmGenerationException.
 */
package com.calvitra.technicalalignment.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.llmcall.LlmCallScope;
import com.calvitra.llmcall.LlmCallScopes;
import com.calvitra.llmcall.LlmInvocation;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmProviderPins;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.LlmTokenLimitResolver;
import com.calvitra.technicalalignment.config.LlmFeatureChatClientFactory;
import com.calvitra.technicalalignment.llm.advisor.PromptLengthGuardAdvisor;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSinkAdvisor;
import com.calvitra.technicalalignment.llm.exception.LlmGenerationException;
import com.calvitra.technicalalignment.service.JsonRepairService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Invokes the LLM to generate a proposal outline from a prompt.
 *
 * <p>The model's response is parsed as a JSON object, whose top-level groups are held
 * under {@code volumes}; the parsed outline is re-serialised and returned as a raw JSON string.</p>
 */
@Slf4j
@Service
public class ProposalOutlineGenerator {

    /**
     * generateOutline throws this as an IllegalArgumentException before any model call.
     */
    private static final String BLANK_PROMPT_MESSAGE = "Outline generation prompt must not be blank";
    /**
     * One message serves every EMPTY_RESPONSE case: no result, blank text, a JSON null, or text
     * that does not parse as an object.
     */
    private static final String EMPTY_RESPONSE_MESSAGE = "Outline model produced no parsable content";

    /**
     * Generation temperature passed for outline calls.
     */
    private static final double OUTLINE_TEMPERATURE = 0.6;

    /**
     * The reply is parsed as a map, so a reply whose top level is a JSON array or a scalar fails
     * to parse.
     */
    private static final TypeReference<Map<String, Object>> OUTLINE_MAP_TYPE_REF = new TypeReference<>() {};

    /**
     * Key holding the outline's top-level groups.
     */
    private static final String VOLUMES_KEY = "volumes";

    private final LlmFeatureChatClientFactory chatClientFactory;
    private final ObjectMapper objectMapper;
    private final LlmTokenLimitResolver llmTokenLimitResolver;
    /**
     * Every generation runs here; when the executor rejects a task, generate returns an already
     * failed invocation instead of blocking.
     */
    private final Executor generationExecutor;

    /**
     * Lower bound for the output-token budget when it is degraded.
     */
    private static final int DEGRADED_OUTPUT_TOKENS_FLOOR = 4000;

    private final int outlineMaxTokensFallback;
    private final int outlineMaxTokensCeiling;
    private final int outlineMaxPromptTokens;

    /**
     * @param outlineMaxTokensFallback fallback output-token budget passed to the token limit resolver
     * @param outlineMaxTokensCeiling  cap the resolved output-token budget is clamped to, and the
     *                                 budget of the truncation-driven retry
     * @param outlineMaxPromptTokens   max prompt tokens per outline call
     */
    public ProposalOutlineGenerator(LlmFeatureChatClientFactory chatClientFactory,
                            ObjectMapper objectMapper,
                            LlmTokenLimitResolver llmTokenLimitResolver,
                            @Qualifier("outlineGenerationExecutor") Executor generationExecutor,
                            @Value("${proposal.outline.generation.max-tokens:32000}") int outlineMaxTokensFallback,
                            @Value("${proposal.outline.generation.max-output-tokens-ceiling:32000}") int outlineMaxTokensCeiling,
                            @Value("${proposal.outline.generation.max-prompt-tokens:64000}") int outlineMaxPromptTokens) {
        this.chatClientFactory = chatClientFactory;
        this.objectMapper = objectMapper;
        this.llmTokenLimitResolver = llmTokenLimitResolver;
        this.generationExecutor = generationExecutor;
        this.outlineMaxTokensFallback = outlineMaxTokensFallback;
        this.outlineMaxTokensCeiling = outlineMaxTokensCeiling;
        this.outlineMaxPromptTokens = outlineMaxPromptTokens;
    }

    /**
     * Generates a proposal outline from the given prompt.
     *
     * @param prompt     generation prompt
     * @param attribution LLM usage attribution for admin cost reporting
     * @param usageSink receiver for the token usage of the outline calls
     * @return an invocation resolving to the outline as a raw JSON string
     */
    public LlmInvocation<String> generate(String prompt,
                                          LlmCallAttribution attribution,
                                          TokenUsageSink usageSink) {
        // Uses the full resolved budget, with no degradation.
        return generate(prompt, attribution, usageSink, false);
    }

    /**
     * As {@link #generate(String, LlmCallAttribution, TokenUsageSink)} with an optional
     * degraded output budget. When set, the output-token budget is halved, but not below
     * {@value #DEGRADED_OUTPUT_TOKENS_FLOOR} tokens.
     *
     * @param degradeOutputBudget degrade the output-token budget (see above)
     */
    public LlmInvocation<String> generate(String prompt,
                                          LlmCallAttribution attribution,
                                          TokenUsageSink usageSink,
                                          boolean degradeOutputBudget) {
        // A fresh scope per call is handed both to the returned invocation and to the worker,
        // which checks scope.isCancelled before each model call.
        LlmCallScope scope = new LlmCallScope();
        CompletableFuture<String> result;
        // The provider pin is set inside the task, so it holds on the executor thread that makes
        // the calls. If the executor refuses the task, supplyAsync throws
        // RejectedExecutionException at once, and the caller gets a settled failed invocation with
        // SERVICE_ERROR and no scope.
        try {
            // Run on the generation executor with the provider pinned for the outline
            // feature, inside a propagating supplier.
            result = CompletableFuture.supplyAsync(
                    LlmProviderPins.propagatingSupplier(() -> LlmProviderPins.pinning(
                            LlmFeature.PROPOSAL_OUTLINE,
                            () -> generateInScope(prompt, attribution, usageSink, degradeOutputBudget, scope))),
                    generationExecutor);
        } catch (RejectedExecutionException e) {
            // Pool saturated: fail fast.
            return LlmInvocation.settled(CompletableFuture.failedFuture(new LlmGenerationException(
                    LlmGenerationException.FailureCategory.SERVICE_ERROR,
                    "Outline generation capacity reached on this instance", e)));
        }
        return LlmInvocation.of(result, scope);
    }

    /**
     * Runs one generation inside the call scope and marks the scope terminated on
     * every exit path.
     */
    private String generateInScope(String prompt, LlmCallAttribution attribution,
                                   TokenUsageSink usageSink, boolean degradeOutputBudget,
                                   LlmCallScope scope) {
        try {
            return LlmCallScopes.callInScope(scope, () -> generateOutline(
                    prompt, attribution, usageSink, degradeOutputBudget, scope));
        } finally {
            scope.markTerminated();
        }
    }

    private String generateOutline(String prompt, LlmCallAttribution attribution,
                                   TokenUsageSink usageSink, boolean degradeOutputBudget,
                                   LlmCallScope scope) {
        // The blank-prompt check sits before the try below, so its IllegalArgumentException
        // reaches the future unclassified rather than becoming an LlmGenerationException.
        if (prompt == null || prompt.isBlank()) {
            throw new IllegalArgumentException(BLANK_PROMPT_MESSAGE);
        }

        // First cancellation check: a caller that abandoned the invocation before the worker
        // started gets INTERRUPTED, with no settings lookup and no model call.
        requireNotAbandoned(scope);
        SystemAiSettingsResolvedDto resolvedSettings =
                chatClientFactory.resolvedSettings(LlmFeature.PROPOSAL_OUTLINE);
        // The budget comes from the token limit resolver, keyed by the resolved framework's
        // property key, the model and the "proposal-outline" flow name, with
        // outlineMaxTokensFallback as its fallback.
        int resolvedMaxTokens = llmTokenLimitResolver.resolveMaxOutputTokens(
                resolvedSettings.getFramework().getPropertyKey(),
                resolvedSettings.getSettings().getModel(),
                "proposal-outline",
                outlineMaxTokensFallback);
        // Clamp the resolved budget to the flow ceiling.
        int effectiveMaxTokens = Math.min(resolvedMaxTokens, outlineMaxTokensCeiling);
        // The warning fires only when clamping changed the value; for example, a resolved 64000
        // against a 32000 ceiling becomes 32000, while a resolved 16000 stays 16000 without a
        // warning.
        if (effectiveMaxTokens < resolvedMaxTokens) {
            log.warn("Clamped outline max output tokens from {} to flow ceiling {}",
                    resolvedMaxTokens, outlineMaxTokensCeiling);
        }
        // Optionally halve the budget, keeping it at or above the floor.
        if (degradeOutputBudget) {
            // Halving with a floor: 32000 becomes 16000, 6000 becomes 4000 rather than 3000, and a
            // budget already under 4000, say 3000, is raised to 4000.
            effectiveMaxTokens = Math.max(DEGRADED_OUTPUT_TOKENS_FLOOR, effectiveMaxTokens / 2);
            log.warn("Retrying outline generation with the output allowance degraded to {} tokens",
                    effectiveMaxTokens);
        }

        try {
            // For example, with a ceiling of 32000, a degraded first try at 16000 that comes back
            // truncated gets one retry at 32000, while a first try already at the ceiling is never
            // retried.
            OutlineAttempt attempt = attempt(prompt, effectiveMaxTokens, attribution, usageSink);

            // One retry at the flow ceiling when the first attempt was truncated below it.
            if (attempt.truncated() && effectiveMaxTokens < outlineMaxTokensCeiling) {
                // Second cancellation check, so an invocation abandoned during the first call does
                // not start the retry.
                requireNotAbandoned(scope);
                log.warn("Outline response hit the {}-token output limit; retrying once with {}",
                        effectiveMaxTokens, outlineMaxTokensCeiling);
                attempt = retryWithLargerBudget(prompt, attempt, attribution, usageSink);
            }

            // A truncated reply is still returned as long as its text parsed; the log reports how
            // many volumes survived.
            if (attempt.truncated()) {
                log.warn("Outline generation returned a TRUNCATED response at the {}-token ceiling; the outline is built from the {} recovered top-level group(s)",
                        outlineMaxTokensCeiling, topLevelCount(attempt.parsed()));
            } else {
                log.info("Successfully generated proposal outline");
            }
            // Re-serialising the parsed map returns plain JSON without any markdown fence the
            // model may have wrapped it in; a serialisation error falls to the generic catch
            // below.
            return objectMapper.writeValueAsString(attempt.parsed());

        } catch (LlmGenerationException e) {
            // Failures that are already classified, such as EMPTY_RESPONSE from parsing or
            // INTERRUPTED from a cancellation check, pass through with their category unchanged.
            throw e;
        } catch (Exception e) {
            // Rethrow any other failure as a classified LlmGenerationException.
            log.error("Failed to generate proposal outline: {}", e.getMessage(), e);
            throw LlmGenerationException.classify(e);
        }
    }

    /**
     * Cancellation is checked only at these points, and this method does not interrupt a model
     * call already in flight.
     */
    private void requireNotAbandoned(LlmCallScope scope) {
        if (scope.isCancelled()) {
            throw new LlmGenerationException(
                    LlmGenerationException.FailureCategory.INTERRUPTED,
                    "Outline generation was abandoned before the call was made");
        }
    }

    /**
     * One model attempt: the parsed outline plus whether the response was truncated.
     */
    private record OutlineAttempt(Map<String, Object> parsed, boolean truncated) {}

    /**
     * Each attempt sets its own options, so only maxTokens differs between the first call and the
     * retry. The prompt-length guard applies outlineMaxPromptTokens to every call, and the usage
     * advisor reports each call's tokens, including those of a retry that is later discarded.
     */
    private OutlineAttempt attempt(String prompt, int maxTokens,
                                   LlmCallAttribution attribution, TokenUsageSink usageSink) {
        ChatResponse response = chatClientFactory.outlineGenerationChatClient(attribution)
                .prompt()
                .user(prompt)
                .options(chatClientFactory.chatOptions(LlmFeature.PROPOSAL_OUTLINE, OUTLINE_TEMPERATURE, maxTokens))
                .advisors(new PromptLengthGuardAdvisor(outlineMaxPromptTokens), new TokenUsageSinkAdvisor(usageSink))
                .call()
                .chatResponse();

        // A missing response or result counts as an empty reply, the same category as unparsable
        // text.
        if (response == null || response.getResult() == null) {
            throw new LlmGenerationException(LlmGenerationException.FailureCategory.EMPTY_RESPONSE,
                    EMPTY_RESPONSE_MESSAGE);
        }
        // The finish reason is read before parsing, and FinishReasons.isTruncated turns it into
        // the truncation flag; a truncated reply whose text does not parse fails here as
        // EMPTY_RESPONSE instead.
        String finishReason = response.getResult().getMetadata().getFinishReason();
        Map<String, Object> parsed = parseOrThrow(response.getResult().getOutput().getText());
        return new OutlineAttempt(parsed, FinishReasons.isTruncated(finishReason));
    }

    /**
     * The single retry at the ceiling. It is kept when it is not truncated or recovered
     * at least as many top-level entries as the first attempt; otherwise, or when it
     * fails, the first attempt is kept.
     */
    private OutlineAttempt retryWithLargerBudget(String prompt, OutlineAttempt first,
                                                 LlmCallAttribution attribution,
                                                 TokenUsageSink usageSink) {
        try {
            OutlineAttempt retry = attempt(prompt, outlineMaxTokensCeiling, attribution, usageSink);
            // Ties go to the retry. If the first attempt was truncated with 5 volumes, a truncated
            // retry with 5 is kept but one with 4 is not; an untruncated retry is kept even with
            // 3.
            if (!retry.truncated() || topLevelCount(retry.parsed()) >= topLevelCount(first.parsed())) {
                return retry;
            }
            log.warn("Retry at the larger budget recovered fewer top-level groups than the first attempt; keeping the first");
            return first;
        } catch (Exception e) {
            // Any exception from the retry, including an empty or unparsable reply, is swallowed,
            // so the first attempt's outline is still returned.
            log.warn("Retry at the larger output budget failed, keeping the first response: {}", e.getMessage());
            return first;
        }
    }

    private Map<String, Object> parseOrThrow(String text) {
        if (text == null || text.isBlank()) {
            log.warn("Parser returned null for outline generation");
            throw new LlmGenerationException(LlmGenerationException.FailureCategory.EMPTY_RESPONSE,
                    EMPTY_RESPONSE_MESSAGE);
        }
        try {
            // Any markdown code fence is stripped before Jackson reads the text.
            Map<String, Object> parsed = objectMapper.readValue(
                    JsonRepairService.stripMarkdownCodeBlock(text), OUTLINE_MAP_TYPE_REF);
            // Jackson returns null when the whole text is the JSON literal null, and this is
            // treated like an empty reply.
            if (parsed == null) {
                throw new LlmGenerationException(LlmGenerationException.FailureCategory.EMPTY_RESPONSE,
                        EMPTY_RESPONSE_MESSAGE);
            }
            return parsed;
        } catch (JsonProcessingException e) {
            // Text that is not valid JSON, or whose top level is not an object, is reported as
            // EMPTY_RESPONSE.
            throw new LlmGenerationException(LlmGenerationException.FailureCategory.EMPTY_RESPONSE,
                    EMPTY_RESPONSE_MESSAGE);
        }
    }

    /**
     * Number of entries in the outline's top-level {@code volumes} list, or 0 when
     * it is absent or not a list.
     */
    private static int topLevelCount(Map<String, Object> parsed) {
        Object volumes = parsed == null ? null : parsed.get(VOLUMES_KEY);
        // For instance, a volumes array of three items gives 3; the retry comparison and the
        // truncation log both use this count.
        return volumes instanceof List<?> list ? list.size() : 0;
    }
}
