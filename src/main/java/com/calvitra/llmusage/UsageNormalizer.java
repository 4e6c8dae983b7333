/*
 * Converts the usage metadata of a Spring AI ChatResponse into a NormalizedUsage for
 * OpenAI-family, Bedrock and Ollama providers. normalizeCall and normalizeStreamChunk both go
 * through normalize. It drops absent or EmptyUsage metadata, then dispatches on the given
 * framework or, when none is given, infers the provider from the native usage type. The stream
 * flag matters only for OpenAI CompletionUsage, where an all-zero chunk is read as unreported.
 * merge folds successive stream readings into one and rebuilds Bedrock's total input so it stays
 * consistent with the merged cache counts.
 */
package com.calvitra.llmusage;

import com.openai.core.JsonField;
import com.openai.models.completions.CompletionUsage;
import com.openai.models.responses.ResponseUsage;
import com.calvitra.systemaisettings.model.AiFramework;

import org.springframework.ai.chat.metadata.ChatResponseMetadata;
import org.springframework.ai.chat.metadata.EmptyUsage;
import org.springframework.ai.chat.metadata.Usage;
import org.springframework.ai.chat.model.ChatResponse;

import software.amazon.awssdk.services.bedrockruntime.model.TokenUsage;

/**
 * Translates the native usage object of every supported provider into the stable
 * {@link NormalizedUsage} meaning.
 */
public final class UsageNormalizer {

    /** Ollama metadata key marking a finished reply. */
    static final String OLLAMA_DONE_KEY = "done";

    /**
     * The all-zero completion usage Spring AI fills in for a streaming chunk that
     * reported no usage.
     */
    static final CompletionUsage SPRING_AI_STREAM_ZERO_FILL = CompletionUsage.builder()
            .promptTokens(0)
            .completionTokens(0)
            .totalTokens(0)
            .build();

    private UsageNormalizer() {}

    public static NormalizedUsage normalizeCall(AiFramework framework, ChatResponse response) {
        return normalize(framework, response, false);
    }

    public static NormalizedUsage normalizeStreamChunk(
            AiFramework framework, ChatResponse response) {
        return normalize(framework, response, true);
    }

    /**
     * Normalizes a call without a known framework, inferring the provider family from
     * the native usage object.
     */
    public static NormalizedUsage normalizeCall(ChatResponse response) {
        return normalize(null, response, false);
    }

    /**
     * Merges a later stream reading onto an earlier one. Every component the later
     * reading reports wins. For Bedrock the total input is rebuilt from the uncached
     * share plus the merged cache components.
     */
    public static NormalizedUsage merge(
            AiFramework framework, NormalizedUsage earlier, NormalizedUsage later) {
        // Outside Bedrock the normalized input does not depend on the cache counts, so a plain
        // overlay is enough.
        if (framework != AiFramework.BEDROCK) {
            return earlier.overlaidWith(later);
        }
        // The uncached share comes from the later reading when it reports input,
        // otherwise from the earlier one.
        Long uncachedInput = later.inputTokens() != null
                ? uncachedInput(later)
                : uncachedInput(earlier);
        // Bedrock totals include the cache components, so an overlay alone could keep a total that
        // misses a newly reported cache count. Example: earlier input 120 with cacheRead 100 gives
        // uncached 20. A later reading with cacheWrite 50 and no input keeps uncached 20, and the
        // total becomes 20 + 100 + 50 = 170.
        NormalizedUsage merged = earlier.overlaidWith(later);
        // Without an uncached share in either reading, the merged input stays null even when cache
        // counts are known.
        Long totalInput = uncachedInput == null ? null
                : uncachedInput + orZero(merged.cacheReadInputTokens())
                        + orZero(merged.cacheWriteInputTokens());
        return new NormalizedUsage(totalInput, merged.outputTokens(),
                merged.cacheReadInputTokens(), merged.cacheWriteInputTokens());
    }

    /** The input share outside the cache components, null where inputTokens is unreported. */
    private static Long uncachedInput(NormalizedUsage bedrockReading) {
        if (bedrockReading.inputTokens() == null) {
            return null;
        }
        return bedrockReading.inputTokens() - orZero(bedrockReading.cacheReadInputTokens())
                - orZero(bedrockReading.cacheWriteInputTokens());
    }

    private static NormalizedUsage normalize(
            AiFramework framework, ChatResponse response, boolean streamChunk) {
        Usage usage = usageOf(response);
        // A missing response, missing metadata or Spring AI's EmptyUsage all mean nothing was
        // reported.
        if (usage == null) {
            return NormalizedUsage.UNREPORTED;
        }
        // A concrete framework is authoritative; inference from the native usage
        // object only serves callers without one.
        if (framework == null) {
            return inferred(usage, response, streamChunk);
        }
        // The switch expression has no default, so a new AiFramework constant fails to compile
        // until it is mapped here.
        return switch (framework) {
            case OPENAI, AZURE_OPENAI, LITELLM -> openAiFamily(usage, streamChunk);
            case BEDROCK -> bedrock(usage);
            case OLLAMA -> ollama(usage, response.getMetadata());
        };
    }

    private static Usage usageOf(ChatResponse response) {
        if (response == null || response.getMetadata() == null) {
            return null;
        }
        Usage usage = response.getMetadata().getUsage();
        return usage instanceof EmptyUsage ? null : usage;
    }

    private static NormalizedUsage inferred(
            Usage usage, ChatResponse response, boolean streamChunk) {
        Object nativeUsage = usage.getNativeUsage();
        // Inference tries OpenAI native types first, then Bedrock TokenUsage, then the Ollama done
        // key in the metadata, and otherwise uses the generic mapping that treats zero counts as
        // unknown.
        if (nativeUsage instanceof CompletionUsage || nativeUsage instanceof ResponseUsage) {
            return openAiFamily(usage, streamChunk);
        }
        if (nativeUsage instanceof TokenUsage) {
            return bedrock(usage);
        }
        if (response.getMetadata().containsKey(OLLAMA_DONE_KEY)) {
            return ollama(usage, response.getMetadata());
        }
        return withZeroAsUnknown(usage);
    }

    private static NormalizedUsage openAiFamily(Usage usage, boolean streamChunk) {
        // JsonField.asKnown is empty for a missing or unparsable field, which becomes null here;
        // this path never reports a cache-write count.
        if (usage.getNativeUsage() instanceof ResponseUsage responseUsage) {
            return new NormalizedUsage(
                    known(responseUsage._inputTokens()),
                    known(responseUsage._outputTokens()),
                    usage.getCacheReadInputTokens(),
                    null);
        }
        if (usage.getNativeUsage() instanceof CompletionUsage completionUsage) {
            Long prompt = known(completionUsage._promptTokens());
            Long completion = known(completionUsage._completionTokens());
            // Only stream chunks are checked, so a non-streamed call reporting 0 and 0 stays a
            // measured zero. Example: a chunk equal to prompt 0, completion 0, total 0 yields
            // UNREPORTED, so a later merge keeps the earlier counts instead of overwriting them
            // with zeros.
            if (streamChunk && SPRING_AI_STREAM_ZERO_FILL.equals(completionUsage)) {
                return NormalizedUsage.UNREPORTED;
            }
            return new NormalizedUsage(
                    prompt,
                    completion,
                    usage.getCacheReadInputTokens(),
                    null);
        }
        return withZeroAsUnknown(usage);
    }

    private static NormalizedUsage bedrock(Usage usage) {
        // Under the Bedrock framework, any other native type reports nothing rather than falling
        // back to the generic mapping.
        if (usage.getNativeUsage() instanceof TokenUsage tokenUsage) {
            return bedrock(tokenUsage);
        }
        return NormalizedUsage.UNREPORTED;
    }

    /**
     * Native Bedrock usage counts only the uncached share in {@code inputTokens} and
     * reports cached tokens in separate fields; the normalized input is their total.
     */
    public static NormalizedUsage bedrock(TokenUsage tokenUsage) {
        if (tokenUsage == null) {
            return NormalizedUsage.UNREPORTED;
        }
        Long uncachedInput = toLong(tokenUsage.inputTokens());
        // Checked before the cache counts are added, since a negative uncached share could
        // otherwise produce a non-negative total that passes NormalizedUsage validation. Example:
        // inputTokens 20, cacheReadInputTokens 100 and no cache write give a normalized input of
        // 120.
        if (uncachedInput != null && uncachedInput < 0) {
            throw new IllegalArgumentException(
                    "Bedrock inputTokens must not be negative: " + uncachedInput);
        }
        Long cacheRead = toLong(tokenUsage.cacheReadInputTokens());
        Long cacheWrite = toLong(tokenUsage.cacheWriteInputTokens());
        // No total input without an uncached reading.
        Long totalInput = uncachedInput == null ? null
                : uncachedInput + orZero(cacheRead) + orZero(cacheWrite);
        return new NormalizedUsage(
                totalInput,
                toLong(tokenUsage.outputTokens()),
                cacheRead,
                cacheWrite);
    }

    private static NormalizedUsage ollama(Usage usage, ChatResponseMetadata metadata) {
        // The done entry must be Boolean TRUE; a missing entry, false or a value of any other type
        // means the reply is not final and reports nothing.
        if (!Boolean.TRUE.equals(metadata.get(OLLAMA_DONE_KEY))) {
            return NormalizedUsage.UNREPORTED;
        }
        // A zero prompt count becomes unknown, as RawUsageReadings.ollamaGeneration does for
        // prompt_eval_count, while a zero completion count is kept.
        return new NormalizedUsage(
                unknownWhenZero(usage.getPromptTokens()),
                toLong(usage.getCompletionTokens()),
                null, null);
    }

    private static NormalizedUsage withZeroAsUnknown(Usage usage) {
        // Fallback for unrecognized native usage: zero prompt or completion counts become unknown,
        // and cache counts pass through as given.
        return new NormalizedUsage(
                unknownWhenZero(usage.getPromptTokens()),
                unknownWhenZero(usage.getCompletionTokens()),
                usage.getCacheReadInputTokens(),
                usage.getCacheWriteInputTokens());
    }

    private static Long known(JsonField<Long> field) {
        return field.asKnown().orElse(null);
    }

    private static Long unknownWhenZero(Integer value) {
        return value == null || value == 0 ? null : value.longValue();
    }

    private static Long toLong(Integer value) {
        return value == null ? null : value.longValue();
    }

    private static long orZero(Long value) {
        return value == null ? 0 : value;
    }
}
