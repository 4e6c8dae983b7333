/*
 * Decides whether a requested sampling temperature is passed through or replaced by null for a
 * given framework and model id. The constructor parses the configured framework=model entries once
 * into an immutable set. Each call then runs an ordered chain of rules: the Azure allowlist, a
 * pass-through for a blank model, an exact match against the configured entries, built-in
 * recognition after prefix peeling, and the reasoning-model check for official endpoints. The
 * first rule that fires supplies a reason string, which is logged at debug level, and the caller
 * gets null.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.config.LlmModelPolicyProperties;
import com.calvitra.systemaisettings.model.AiFramework;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Guards the {@code temperature} sampling parameter, which some models do not
 * accept.
 *
 * <p>{@link #effectiveTemperature} returns {@code null} for a model known to
 * reject sampling parameters, so a non-null temperature is attached to a
 * request only when the model is not known to reject one.</p>
 *
 * <p>Two sources feed the omission set, for every framework:</p>
 *
 * <ul>
 *   <li><b>Built-in knowledge</b> &mdash; model families known to reject
 *       sampling parameters, recognised with or without gateway, geographic
 *       and vendor prefixes (for example the {@code anthropic.} vendor
 *       prefix).</li>
 *   <li><b>Property extensibility</b> &mdash; fully qualified
 *       {@code framework=model} entries under
 *       {@code vt.llm.models-without-temperature}. Entries match only the
 *       exact framework/model id.</li>
 * </ul>
 *
 * <p>Azure OpenAI is handled as an allowlist: only deployments whose name
 * starts with a model known to accept a custom temperature keep one; every
 * other deployment has its temperature omitted.</p>
 */
@Slf4j
@Component
public class LlmTemperaturePolicy {

    /**
     * Prefixes the entry index in parse errors, e.g. vt.llm.models-without-temperature[2] is
     * invalid.
     */
    static final String PROPERTY = "vt.llm.models-without-temperature";

    /**
     * Gateway prefixes that may precede the model id (for example
     * {@code bedrock/converse/...}, {@code anthropic/...}). The first match is
     * peeled off before the model id is checked.
     */
    private static final List<String> GATEWAY_PREFIXES = List.of(
            "bedrock/converse/", "bedrock/invoke/", "bedrock/", "anthropic/", "vertex_ai/");

    /**
     * Geographic routing prefixes that may precede the vendor prefix (for
     * example {@code global.}, {@code us.}). The first match is stripped.
     */
    private static final List<String> GEOGRAPHIC_PREFIXES = List.of(
            "global.", "us.", "us-gov.", "eu.", "apac.", "jp.", "au.");

    private static final String VENDOR_PREFIX = "anthropic.";
    private static final String OPENAI_VENDOR_PREFIX = "openai.";
    /** Amazon Bedrock ARNs are opaque identifiers. */
    private static final String OPAQUE_PREFIX = "arn:";

    /**
     * Anthropic models that reject {@code temperature}, optionally followed by
     * a {@code -latest} or date suffix, a {@code -vN} version and a
     * {@code :N} revision.
     */
    private static final Pattern MODELS_WITHOUT_SAMPLING = Pattern.compile(
            "claude-(?:haiku-5-5|sonnet-5|sonnet-5-5|opus-4-7|opus-4-8|opus-5|opus-5-5|"
                    + "fable-5|fable-5-1|mythos-5|mythos-5-1)"
                    + "(?:-latest|-\\d{8})?(?:-v\\d+)?(?::\\d+)?");

    /**
     * OpenAI reasoning models (the o1, o3 and o4 series and the gpt-5 and
     * gpt-6 families). Applied to bare model ids only on official OpenAI
     * endpoints; behind the {@code openai.} vendor prefix it always applies.
     */
    private static final Pattern OPENAI_REASONING_MODELS = Pattern
            .compile("(?:o[134](?:-.*)?|gpt-[56](?:[-.].*)?)");

    /**
     * Azure OpenAI deployments this module knows to accept a custom
     * temperature. Deployment names are matched case-insensitively by prefix
     * against this list. Everything else &mdash; including a deployment whose
     * underlying model is hidden behind a custom name such as
     * {@code foo-4o-2024-08-06} &mdash; has its temperature omitted.
     */
    private static final List<String> AZURE_MODELS_WITH_TEMPERATURE = List.of("gpt-4o", "gpt-4.1");

    /**
     * Any control character in the model id is replaced with ? before logging, so an id with line
     * breaks stays on one log line.
     */
    private static final Pattern CONTROL_CHARACTERS = Pattern.compile("\\p{Cntrl}");

    /**
     * Holds entries compared by framework and by the trimmed model string with its case kept, so
     * 'Claude-X' configured does not match 'claude-x'.
     */
    private final Set<ConfiguredModel> configuredModels;

    public LlmTemperaturePolicy(LlmModelPolicyProperties properties) {
        // Parse once at construction so a malformed property fails fast instead of
        // on the first request.
        this.configuredModels = parse(properties.getModelsWithoutTemperature());
    }

    /**
     * Returns the temperature to attach to a request; {@code null} omits the
     * knob entirely.
     */
    public Double effectiveTemperature(AiFramework framework, String model, boolean officialOpenAi, Double requestedTemperature) {
        // A null request returns before any rule runs, so nothing is looked up or logged.
        if (requestedTemperature == null) {
            return null;
        }

        Optional<String> omissionReason = omissionReason(framework, model, officialOpenAi);
        if (omissionReason.isEmpty()) {
            return requestedTemperature;
        }

        // A null framework logs as unknown, and String.valueOf turns a null model into the text
        // null instead of failing.
        log.debug("Omitting temperature {} for {} model '{}' ({})",
                requestedTemperature,
                framework == null ? "unknown" : framework.getPropertyKey(),
                CONTROL_CHARACTERS.matcher(String.valueOf(model)).replaceAll("?"),
                omissionReason.get());
        return null;
    }

    /**
     * The first rule that fires wins; the returned reason only feeds the debug log.
     */
    private Optional<String> omissionReason(AiFramework framework, String model, boolean officialOpenAi) {
        // Azure OpenAI is an allowlist rather than a denylist: built-in knowledge
        // cannot help with deployment names.
        if (framework == AiFramework.AZURE_OPENAI && !isAzureModelWithTemperature(model)) {
            // This check runs before the blank check, so a null or blank Azure model also loses
            // its temperature; 'gpt-4o-mini' keeps one, while 'o3-mini' does not.
            return Optional.of("azure-not-known-to-accept-one");
        }

        // For any other framework, a missing model id gives no reason to omit, so the temperature
        // is kept.
        if (model == null || model.isBlank()) {
            return Optional.empty();
        }

        // Configured entries are keyed by framework, so an unknown framework
        // cannot match one.
        if (framework != null && configuredModels.contains(new ConfiguredModel(framework, model.trim()))) {
            return Optional.of("configured");
        }
        // Built-in recognition applies to every framework, including a null one.
        if (isBuiltInModelWithoutTemperature(model)) {
            return Optional.of("built-in");
        }
        // Bare ids count only on official endpoints: 'o3-mini' and 'gpt-5.1' match, but 'gpt-4o'
        // and 'gpt-50' do not.
        if (officialOpenAi && OPENAI_REASONING_MODELS.matcher(model.trim().toLowerCase(Locale.ROOT)).matches()) {
            return Optional.of("openai-reasoning");
        }
        return Optional.empty();
    }

    /**
     * Prefix matching lets 'gpt-4o-mini' and 'gpt-4.1-nano' keep a temperature; a null model
     * becomes an empty string and matches nothing.
     */
    private static boolean isAzureModelWithTemperature(String model) {
        String normalised = model == null ? "" : model.trim().toLowerCase(Locale.ROOT);
        return AZURE_MODELS_WITH_TEMPERATURE.stream().anyMatch(normalised::startsWith);
    }

    /**
     * Expects a non-null model. For example, 'bedrock/us.anthropic.claude-opus-5-latest-v1:0'
     * loses 'bedrock/', then 'us.', then 'anthropic.', leaving 'claude-opus-5-latest-v1:0', which
     * matches.
     */
    static boolean isBuiltInModelWithoutTemperature(String model) {
        String normalised = model.trim().toLowerCase(Locale.ROOT);
        // Only one gateway prefix is removed, and the list order puts 'bedrock/converse/' before
        // 'bedrock/' so the longer prefix wins.
        normalised = stripFirstMatchingPrefix(normalised, GATEWAY_PREFIXES);
        // An ARN names a deployment whose model family is opaque;
        // such deployments can be listed through the property instead.
        if (normalised.startsWith(OPAQUE_PREFIX)) {
            // The gateway prefix is stripped first, so 'bedrock/arn:...' also returns false here.
            return false;
        }
        normalised = stripFirstMatchingPrefix(normalised, GEOGRAPHIC_PREFIXES);
        // Behind 'openai.' the reasoning pattern applies whatever the endpoint flag is, and the
        // result returns directly, so the other model family is never tested.
        if (normalised.startsWith(OPENAI_VENDOR_PREFIX)) {
            return OPENAI_REASONING_MODELS.matcher(normalised.substring(OPENAI_VENDOR_PREFIX.length())).matches();
        }
        normalised = stripFirstMatchingPrefix(normalised, List.of(VENDOR_PREFIX));
        // matches() needs the whole string, so any text beyond the allowed suffixes, such as
        // '-extended', fails.
        return MODELS_WITHOUT_SAMPLING.matcher(normalised).matches();
    }

    /**
     * Takes the first prefix in list order and strips it once; with no match the id comes back
     * unchanged.
     */
    private static String stripFirstMatchingPrefix(String model, List<String> prefixes) {
        return prefixes.stream()
                .filter(model::startsWith)
                .findFirst()
                .map(prefix -> model.substring(prefix.length()))
                .orElse(model);
    }

    /**
     * Blank entries are skipped but still advance the index, so error messages point at the
     * position in the original list.
     */
    private static Set<ConfiguredModel> parse(List<String> entries) {
        Set<ConfiguredModel> parsed = new LinkedHashSet<>();
        if (entries == null) {
            return Set.of();
        }

        for (int index = 0; index < entries.size(); index++) {
            String entry = entries.get(index);
            if (entry == null || entry.isBlank()) {
                continue;
            }
            parsed.add(parseEntry(entry, index));
        }

        // Duplicate entries have already collapsed in the LinkedHashSet; the copy is immutable.
        return Set.copyOf(parsed);
    }

    private static ConfiguredModel parseEntry(String entry, int index) {
        // Splits at the first '=', so a model id may itself contain '='.
        int separator = entry.indexOf('=');
        // The framework key is trimmed and lower-cased before it is compared with each property
        // key; the model keeps its case.
        String frameworkKey = separator < 0 ? "" : entry.substring(0, separator).trim().toLowerCase(Locale.ROOT);
        String model = separator < 0 ? "" : entry.substring(separator + 1).trim();
        // Entries such as 'bedrock', '=x' or 'bedrock=' all fail here.
        if (frameworkKey.isEmpty() || model.isEmpty()) {
            throw invalidEntry(index, "expected <framework>=<model>");
        }

        // An unmatched key throws, and the message lists every valid framework key.
        AiFramework framework = Arrays.stream(AiFramework.values())
                .filter(candidate -> candidate.getPropertyKey().equals(frameworkKey))
                .findFirst()
                .orElseThrow(() -> invalidEntry(index, "unknown framework '" + frameworkKey + "'"));

        return new ConfiguredModel(framework, model);
    }

    /**
     * Returns the exception rather than throwing it, so it works both with throw and inside
     * orElseThrow.
     */
    private static IllegalStateException invalidEntry(int index, String problem) {
        String frameworks = Arrays.stream(AiFramework.values())
                .map(AiFramework::getPropertyKey)
                .toList()
                .toString();
        return new IllegalStateException(PROPERTY + "[" + index + "] is invalid: "
                + problem + ". Frameworks: " + frameworks);
    }

    /**
     * Record equality on framework and exact model string is what the set lookup relies on.
     */
    private record ConfiguredModel(AiFramework framework, String model) {
    }
}
