/*
 * Builds metered Spring AI chat clients for a tenant's resolved AI settings and turns raw model
 * output into usable results. Every builder asks the factory for a fresh chat model and attaches
 * exactly one usage advisor as a default advisor. That advisor is either the Micrometer audit
 * advisor or an attributed advisor that also writes to the durable usage sink. For a call, a
 * caller resolves an output-token budget and hands it to the truncation-retry runner, together
 * with a function that issues the request at a given cap. The returned text can then go to the
 * JSON parser, which cuts the object out of fenced or prose-wrapped output.
 */
package com.calvitra.visi.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmProviderIdentity;
import com.calvitra.llmusage.LlmUsageAdvisor;
import com.calvitra.llmusage.LlmUsageEventSink;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ChatModelFactory;
import com.calvitra.systemaisettings.service.LlmTokenLimitResolver;
import com.calvitra.technicalalignment.llm.FinishReasons;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageAuditAdvisor;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Clock;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.api.Advisor;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Response-side LLM helpers shared by Visi chat and Visi Everywhere.
 * Both build a {@link ChatClient} against the tenant AI framework and parse the
 * model's raw output into a DTO that may arrive wrapped in markdown code fences
 * or surrounded by conversational prose.
 *
 * <p><b>Metering:</b> {@link #buildChatClient(SystemAiSettingsResolvedDto, String)}
 * attaches a {@link TokenUsageAuditAdvisor} that records provider token usage.
 *
 * <p>{@link #parseJson} strips leading/trailing markdown fences and locates the
 * embedded JSON object using first-{@code {} / last-{@code }} slicing, then lets
 * Jackson handle the deserialise.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class VisiLlmResponseHelper {

    /**
     * One static mapper with Jackson's default configuration is shared by every parse, so a
     * property in the model's JSON that the target type lacks makes deserialisation fail and
     * parseJson return null.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /** Characters of raw LLM output included in parseJson failure warnings (head + tail). */
    private static final int LOG_EXCERPT_CHARS = 300;

    /**
     * Asked for a new chat model on every client build, so each client is bound to the settings it
     * was built with.
     */
    private final ChatModelFactory chatModelFactory;

    /**
     * The initializer supplies a standalone registry for an instance built outside Spring; under
     * Spring, field injection replaces it with a lazy proxy to the context's registry after
     * construction.
     */
    @Lazy
    @Autowired
    private MeterRegistry meterRegistry = new SimpleMeterRegistry();

    /**
     * Durable usage sink for attributed calls. Only places that wire one use
     * {@link #buildAttributedChatClient}; other flows keep the Micrometer-only advisor.
     */
    @Lazy
    @Autowired
    private LlmUsageEventSink usageStore;

    /** Per-(provider,model,flow) tuned output-token cap. */
    @Lazy
    @Autowired
    private LlmTokenLimitResolver llmTokenLimitResolver;

    /**
     * Build a {@link ChatClient} bound to the tenant's resolved AI settings and
     * wired with the token-usage audit advisor. The {@code feature} label is
     * passed to that advisor.
     *
     * @param aiSettings resolved tenant AI settings (framework + model + secret)
     * @param feature    bounded feature label (e.g. {@code "visi_chat"})
     */
    public ChatClient buildChatClient(SystemAiSettingsResolvedDto aiSettings, String feature) {
        // Metering only: the NOOP sink means usage reaches just the Micrometer advisor.
        return buildChatClient(aiSettings, feature, TokenUsageSink.NOOP);
    }

    /**
     * Same as {@link #buildChatClient(SystemAiSettingsResolvedDto, String)} but forwards each
     * call's token usage to an extra {@code usageSink} in addition to Micrometer.
     *
     * @param usageSink extra per-call sink; may be {@link TokenUsageSink#NOOP} for metering only
     */
    public ChatClient buildChatClient(SystemAiSettingsResolvedDto aiSettings, String feature, TokenUsageSink usageSink) {
        // A new advisor instance is created per client, so the feature label and sink are fixed
        // for the lifetime of the returned client.
        return meteredChatClient(aiSettings, new TokenUsageAuditAdvisor(meterRegistry, feature, usageSink));
    }

    /**
     * Build a {@link ChatClient} whose calls are attributed and recorded to the
     * {@link LlmUsageEventSink}. Attribution is mandatory; the provider identity is
     * derived from the AI settings. Use
     * {@link #buildChatClient(SystemAiSettingsResolvedDto, String)} for flows that keep no
     * durable record.
     *
     * @param aiSettings  resolved tenant AI settings (framework + model + secret)
     * @param attribution non-null attribution; {@link IllegalArgumentException} when missing
     * @throws IllegalStateException if no {@link LlmUsageEventSink} is wired to persist to
     */
    public ChatClient buildAttributedChatClient(SystemAiSettingsResolvedDto aiSettings, LlmCallAttribution attribution) {
        return buildAttributedChatClient(aiSettings, attribution, TokenUsageSink.NOOP);
    }

    /**
     * Same as {@link #buildAttributedChatClient(SystemAiSettingsResolvedDto, LlmCallAttribution)}
     * but forwards each call's token usage to {@code usageSink} in addition to recording it.
     */
    public ChatClient buildAttributedChatClient(
            SystemAiSettingsResolvedDto aiSettings, LlmCallAttribution attribution, TokenUsageSink usageSink) {
        // Attribution is checked first because the missing-store message below reads
        // attribution.feature().
        if (attribution == null) {
            throw new IllegalArgumentException("An attributed chat client needs the call's attribution");
        }
        // This field is null only when the helper was built without field injection; failing here
        // stops the caller from getting a client whose calls could not be recorded.
        if (usageStore == null) {
            throw new IllegalStateException(
                    "No usage store is available to record " + attribution.feature().getKey());
        }
        // The advisor receives the provider identity derived from the same settings the chat model
        // is built from, plus a UTC system clock.
        return meteredChatClient(aiSettings, new LlmUsageAdvisor(
                attribution,
                LlmProviderIdentity.of(aiSettings),
                usageStore,
                meterRegistry,
                usageSink,
                Clock.systemUTC()));
    }

    /**
     * The output-token limit for a call plus whether a truncated answer may be retried at a
     * larger cap.
     *
     * @param maxTokens          the output-token cap to apply to the call
     * @param retryOnTruncation  whether a truncated answer may be retried at a larger cap
     */
    public record OutputTokenBudget(int maxTokens, boolean retryOnTruncation) {
    }

    /**
     * Resolve the per-call output-token budget for a request.
     *
     * <p>Where a tuned limit is configured for the tenant's provider, model and flow, that value
     * is used and retry-on-truncation is disabled; otherwise {@code fallback} is used and a
     * truncated answer may be retried.
     *
     * @param aiSettings the resolved tenant AI settings (provides the provider and model)
     * @param flowName   the LLM flow the call belongs to (for per-flow configuration)
     * @param fallback   the cap to use when no tuned limit is configured
     */
    public OutputTokenBudget resolveOutputTokenBudget(SystemAiSettingsResolvedDto aiSettings, String flowName,
            int fallback) {
        // A missing framework or settings object becomes a null provider or model, which is passed
        // to the resolver as is rather than rejected here.
        String provider = aiSettings.getFramework() != null
                ? aiSettings.getFramework().getPropertyKey()
                : null;
        String model = aiSettings.getSettings() != null
                ? aiSettings.getSettings().getModel()
                : null;
        // The resolver's Optional picks the branch: a tuned value of 1500 gives (1500, false),
        // while no tuned value with fallback 2000 gives (2000, true).
        return llmTokenLimitResolver.findTunedMaxOutputTokens(provider, model, flowName)
                .map(tuned -> new OutputTokenBudget(tuned, false))
                .orElseGet(() -> new OutputTokenBudget(fallback, true));
    }

    /**
     * Run a model call, retrying once at a doubled cap when the model was cut off.
     *
     * <p>The retry happens only when the budget is {@link OutputTokenBudget#retryOnTruncation()
     * marked} retryable and the caller has not cancelled; otherwise the truncated text is returned.
     *
     * @param call      issues the model request with the given output-token cap and returns the response
     * @param budget    the cap and retryability from {@link #resolveOutputTokenBudget}
     * @param cancelled true once the caller has abandoned the result
     * @param label     log label for the call
     * @return the response text, or {@code null} when the provider returned no usable text
     */
    public String callWithTruncationRetry(IntFunction<ChatResponse> call, OutputTokenBudget budget,
            BooleanSupplier cancelled, String label) {
        // The function is applied at most twice: once at the budget's cap and, on the retry path,
        // once at double that cap.
        int maxTokens = budget.maxTokens();
        ChatResponse response = call.apply(maxTokens);
        // A null response, or one without result metadata, counts as not truncated and goes
        // straight to textOf, which may yield null.
        if (!isTruncated(response)) {
            return textOf(response);
        }
        // A tuned cap is treated as final, so a truncated answer at that cap is returned rather
        // than re-requested.
        if (!budget.retryOnTruncation()) {
            log.warn("{} output truncated at its tuned limit of {} tokens; not retrying", label, maxTokens);
            return textOf(response);
        }
        // Cancellation is consulted only here, after the first call; it never interrupts a call in
        // flight.
        if (cancelled.getAsBoolean()) {
            log.info("{} output truncated at {} tokens but the turn was stopped; not retrying", label, maxTokens);
            return textOf(response);
        }
        log.warn("{} output truncated at {} tokens; retrying with {}", label, maxTokens, maxTokens * 2);
        // Only one retry: with a budget of 2000 the retry runs at 4000, and its text is returned
        // even if that response is truncated too.
        return textOf(call.apply(maxTokens * 2));
    }

    /**
     * Each step is null-checked, so any missing piece of the response reads as "not truncated";
     * the finish-reason judgement itself is delegated to FinishReasons.
     */
    private static boolean isTruncated(ChatResponse response) {
        return response != null
                && response.getResult() != null
                && response.getResult().getMetadata() != null
                && FinishReasons.isTruncated(response.getResult().getMetadata().getFinishReason());
    }

    /**
     * Returns null rather than throwing when the response, its result or its output is missing;
     * callers must handle a null answer.
     */
    private static String textOf(ChatResponse response) {
        return response != null && response.getResult() != null && response.getResult().getOutput() != null
                ? response.getResult().getOutput().getText()
                : null;
    }

    /**
     * The advisor is registered as a default, so every request made through the built client
     * passes through it without per-call setup.
     */
    private ChatClient meteredChatClient(SystemAiSettingsResolvedDto aiSettings, Advisor usageMetering) {
        return ChatClient.builder(chatModelFactory.createChatModel(aiSettings))
                .defaultAdvisors(usageMetering)
                .build();
    }

    /**
     * Parse a JSON object out of {@code raw} into {@code type}. Returns
     * {@code null} (and logs a warning) when no JSON-shaped content exists in
     * the response or Jackson rejects the body.
     *
     * @param raw  the model's free-form response
     * @param type the DTO the JSON should deserialise into
     * @param <T>  the deserialised type
     * @return the populated DTO or {@code null} on parse failure
     */
    public <T> T parseJson(String raw, Class<T> type) {
        // Null, empty and whitespace-only input return null without a warning, unlike the brace
        // and Jackson failures below.
        if (StringUtils.isBlank(raw)) {
            return null;
        }
        // Whitespace is trimmed first so that a fence preceded by blank lines is still detected by
        // startsWith.
        String cleaned = stripCodeFences(raw.trim());
        // The slice runs from the first '{' to the last '}', so prose around the object is
        // discarded: "Sure! {"x":1} Hope this helps" yields {"x":1}.
        int start = cleaned.indexOf('{');
        int end = cleaned.lastIndexOf('}');
        // Rejects text with no braces as well as a closing brace before the first opening one,
        // such as "} and {", where end is 0 and start is 6.
        if (start < 0 || end <= start) {
            log.warn("parseJson found no object braces in raw response, length={}: {}",
                    raw.length(), excerpt(raw));
            return null;
        }
        try {
            // Any exception from Jackson, checked or not, is caught below and turned into a null
            // result with a logged excerpt.
            return OBJECT_MAPPER.readValue(cleaned.substring(start, end + 1), type);
        } catch (Exception parseException) {
            log.warn("parseJson failed to deserialize response into {}, length={}, error={}: {}",
                    type.getSimpleName(), raw.length(), parseException.getMessage(), excerpt(raw));
            return null;
        }
    }

    /**
     * Render a head-and-tail excerpt of the raw model response for parse-failure warnings,
     * so operators can see the shape the model actually returned without flooding logs with
     * full output. Short responses are logged in full.
     */
    private String excerpt(String raw) {
        // With a 300-character excerpt, responses up to 600 characters are logged whole; a
        // 1000-character response logs characters 0–299, the marker, then the last 300.
        if (raw.length() <= LOG_EXCERPT_CHARS * 2) {
            return raw;
        }
        return raw.substring(0, LOG_EXCERPT_CHARS)
                + "...[truncated]..."
                + raw.substring(raw.length() - LOG_EXCERPT_CHARS);
    }

    /** Drops an opening fence line (with any language tag) and a closing fence. */
    String stripCodeFences(String input) {
        // The closing fence is removed only when an opening fence is present. Input that ends with
        // a fence but does not start with one is returned unchanged.
        String trimmed = input;
        if (trimmed.startsWith("```")) {
            // The whole first line is dropped, including any language tag: "```json\n{"a":1}\n```"
            // becomes "{"a":1}\n" after both steps.
            int firstNewline = trimmed.indexOf('\n');
            // With no newline, the opening line is kept, and a lone "```" is then reduced to an
            // empty string by the closing-fence step.
            if (firstNewline > 0) {
                trimmed = trimmed.substring(firstNewline + 1);
            }
            if (trimmed.endsWith("```")) {
                trimmed = trimmed.substring(0, trimmed.length() - 3);
            }
        }
        return trimmed;
    }
}
