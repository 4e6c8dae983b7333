/*
 * Parses a raw provider response body with Jackson and turns its usage fields into a
 * NormalizedUsage. parse maps a null, blank or invalid body to a missing node, so every reader
 * falls through to UNREPORTED instead of throwing. count reads one field and throws on a value
 * that is not a whole number. Each public reader catches that, along with the negative-count check
 * in NormalizedUsage, and returns UNREPORTED. The Ollama reader first sets apart model-load
 * replies, which yield an empty Optional, from generation replies.
 */
package com.calvitra.llmusage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

/**
 * Reads usage directly from the raw provider response body, bypassing the usage a
 * framework derived from it. An unreadable body or count yields
 * {@link NormalizedUsage#UNREPORTED}.
 */
public final class RawUsageReadings {

    /**
     * A single mapper is shared by all calls; it is only used to read trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The {@code done_reason} Ollama reports for a model-load reply. */
    private static final String OLLAMA_MODEL_LOAD_REASON = "load";
    private static final String OLLAMA_DONE_REASON = "done_reason";
    private static final String OLLAMA_PROMPT_EVAL_COUNT = "prompt_eval_count";
    private static final String OLLAMA_EVAL_COUNT = "eval_count";

    private RawUsageReadings() {}

    /**
     * Extracts counts from an OpenAI-wire {@code usage} object:
     * {@code prompt_tokens}/{@code completion_tokens}, with
     * {@code prompt_tokens_details.cached_tokens} for the cached share.
     */
    public static NormalizedUsage openAiChatCompletion(String body) {
        // path never returns null: on a missing node it yields another missing node, which is not
        // an object.
        JsonNode usage = parse(body).path("usage");
        if (!usage.isObject()) {
            return NormalizedUsage.UNREPORTED;
        }
        try {
            // The wire format gives no cache-write count here, so that component is always null.
            // Example: prompt_tokens of 12.5 makes count throw, and the whole reading becomes
            // UNREPORTED.
            return new NormalizedUsage(
                    count(usage, "prompt_tokens"),
                    count(usage, "completion_tokens"),
                    count(usage.path("prompt_tokens_details"), "cached_tokens"),
                    null);
        } catch (IllegalArgumentException unusableReading) {
            return NormalizedUsage.UNREPORTED;
        }
    }

    /**
     * Extracts counts from an Ollama native reply. A model-load reply yields
     * {@link Optional#empty()}. Only a finished reply carrying evaluation counts
     * reports them: a zero {@code prompt_eval_count} reads as unknown, while an
     * absent {@code eval_count} reads as zero. Any other reply is unreported.
     */
    public static Optional<NormalizedUsage> ollamaGeneration(String body) {
        JsonNode reply = parse(body);
        if (isOllamaModelLoad(reply)) {
            return Optional.empty();
        }
        // A reply that is not marked done, or has neither count field, reports nothing.
        if (!reply.path("done").asBoolean(false) || !hasEvaluationCounts(reply)) {
            return Optional.of(NormalizedUsage.UNREPORTED);
        }
        try {
            Long prompt = count(reply, OLLAMA_PROMPT_EVAL_COUNT);
            Long output = count(reply, OLLAMA_EVAL_COUNT);
            // Example: prompt_eval_count 0 with eval_count absent gives input null and output 0,
            // which measurement classes as PARTIAL.
            return Optional.of(new NormalizedUsage(
                    prompt == null || prompt == 0 ? null : prompt,
                    // An absent eval_count counts as zero generated tokens.
                    output == null ? 0L : output,
                    null, null));
        } catch (IllegalArgumentException unusableReading) {
            return Optional.of(NormalizedUsage.UNREPORTED);
        }
    }

    /**
     * True when an Ollama reply frames a model load rather than a generation: a
     * {@code done_reason: load} reply, or a reply with no evaluation counts, no
     * {@code done_reason} and an empty response.
     */
    public static boolean isOllamaModelLoad(String body) {
        return isOllamaModelLoad(parse(body));
    }

    private static boolean isOllamaModelLoad(JsonNode reply) {
        // asText(null) yields null when done_reason is absent, which the fallback test below
        // relies on.
        String doneReason = reply.path(OLLAMA_DONE_REASON).asText(null);
        if (OLLAMA_MODEL_LOAD_REASON.equals(doneReason)) {
            return true;
        }
        // Without done_reason, only a reply with no counts and no content is a load.
        return !hasEvaluationCounts(reply) && doneReason == null
                && reply.path("response").asText("").isEmpty();
    }

    private static boolean hasEvaluationCounts(JsonNode reply) {
        return reply.has(OLLAMA_PROMPT_EVAL_COUNT) || reply.has(OLLAMA_EVAL_COUNT);
    }

    /** A missing field or a JSON {@code null} counts as absent; a non-integral value is rejected. */
    private static Long count(JsonNode parent, String field) {
        JsonNode value = parent.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        // Accepts 5.0 as 5 but rejects 5.5, text values and numbers outside the long range.
        if (!value.canConvertToExactIntegral() || !value.canConvertToLong()) {
            throw new IllegalArgumentException(field + " is not a token count");
        }
        return value.asLong();
    }

    private static JsonNode parse(String body) {
        if (body == null || body.isBlank()) {
            return JSON.missingNode();
        }
        try {
            JsonNode parsed = JSON.readTree(body);
            // The null check covers a readTree call that returns no tree for content with no JSON
            // value.
            return parsed == null ? JSON.missingNode() : parsed;
        } catch (JsonProcessingException unreadable) {
            return JSON.missingNode();
        }
    }
}
