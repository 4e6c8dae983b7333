/*
 * Builds Spring AI chat clients for two activities, technical alignment and proposal outline, each
 * from the provider settings resolved at call time. Every analysis builder first checks that the
 * caller's attribution bills to the matching usage feature. It then resolves that feature's
 * settings, creates a new chat model and attaches advisors: analysisBuilder adds logging, usage
 * metering and JSON repair, while the repair client gets metering alone. Term extraction also
 * shares learnedOutputLimits across calls, a map of provider-reported output ceilings that caps
 * the token limit sent by every later term extraction client for the same framework, target and
 * model.
 */
package com.calvitra.technicalalignment.config;

import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmProviderIdentity;
import com.calvitra.llmusage.LlmUsageAdvisor;
import com.calvitra.llmusage.LlmUsageEventSink;
import com.calvitra.llmusage.LlmUsageFeature;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.model.AzureSettings;
import com.calvitra.systemaisettings.model.BedrockSettings;
import com.calvitra.systemaisettings.model.LiteLlmSettings;
import com.calvitra.systemaisettings.model.OllamaSettings;
import com.calvitra.systemaisettings.model.OpenAiSettings;
import com.calvitra.systemaisettings.service.ChatModelFactory;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.LlmTokenLimitResolver;
import com.calvitra.technicalalignment.llm.advisor.JsonRepairAdvisor;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;
import com.calvitra.technicalalignment.service.JsonRepairService;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.SimpleLoggerAdvisor;
import org.springframework.ai.chat.client.advisor.api.Advisor;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Builds a fresh {@link ChatClient} per call from the resolved AI settings of the
 * activity's feature, so a provider change takes effect on the next client built.
 * Technical alignment clients resolve the technical alignment provider; proposal outline
 * clients resolve the proposal outline provider.
 *
 * Analysis clients carry a logging advisor, a usage-metering advisor and a JSON-repair
 * advisor; the repair client carries usage metering only.
 */
@Component
@RequiredArgsConstructor
public class LlmFeatureChatClientFactory {

    private static final String TERM_EXTRACTION_SYSTEM_PROMPT =
        "You are an expert analyst extracting the most important, defining content from a document, adapted to that document's type and domain as identified in its classification.";

    private static final String GENRE_CLASSIFICATION_SYSTEM_PROMPT =
        "You are an expert analyst identifying what kind of document you're reading and what matters most in it. "
            + "Answer concisely and only in the format requested.";

    private static final String DOCUMENT_CLASSIFICATION_SYSTEM_PROMPT =
        "You are a federal solicitation document analyst. Read the document text and organize its content by UCF section type. "
            + "Use the exact section markers specified. Preserve the original text faithfully.";

    private static final String OUTLINE_GENERATION_SYSTEM_PROMPT =
        "You are an expert Federal Proposal Manager with 20 years of experience winning government contracts. "
            + "Create detailed, multi-level proposal outlines from solicitation documents. "
            + "Every outline must have 3 levels of depth: volumes containing sections, and sections containing subsections. "
            + "Return ONLY valid JSON. No markdown, no commentary, no extra text.";

    private final ChatModelFactory chatModelFactory;
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
    private final MeterRegistry registry;
    private final LlmTokenLimitResolver llmTokenLimitResolver;
    private final LlmUsageEventSink usageStore;

    /**
     * Term extraction's default requested output-token ceiling, passed to
     * {@link LlmTokenLimitResolver} as the fallback value.
     */
    static final int TERM_EXTRACTION_MAX_TOKENS = 32000;

    /** Output-token ceilings reported by the provider, keyed on framework, provider target and model. */
    private final Map<String, Integer> learnedOutputLimits = new ConcurrentHashMap<>();

    @Lazy
    @Autowired
    private JsonRepairService jsonRepairService;

    /**
     * Term extraction's output budget: {@code requiredTokens} is the resolved requested
     * ceiling, {@code sentTokens} the ceiling actually sent, which is never above a learned
     * limit for the same provider target and model.
     */
    public record TermExtractionBudget(
            int requiredTokens, int sentTokens, String provider, String model) {
    }

    /**
     * Chat client for term extraction, with any learned output limit for the current model
     * applied to its output-token ceiling.
     */
    public ChatClient termExtractionChatClient(LlmCallAttribution attribution) {
        // Passes no new limit, so only limits already learned can cap the request.
        return termExtractionChatClient(OptionalInt.empty(), attribution);
    }

    /**
     * Like {@link #termExtractionChatClient(LlmCallAttribution)}, but first records the given
     * provider output limit for the current model, keeping the lowest limit seen.
     */
    public ChatClient termExtractionChatClientWithin(
            int providerOutputLimit, LlmCallAttribution attribution) {
        // The limit is stored before the client is built and stays in effect for later clients
        // even if this one is never used.
        return termExtractionChatClient(OptionalInt.of(providerOutputLimit), attribution);
    }

    public TermExtractionBudget termExtractionBudget() {
        // Reads the same settings and learned limits as the client builder but records nothing, so
        // it reports what the next term extraction client would send.
        SystemAiSettingsResolvedDto config = llmFeatureProviderResolver.resolve(LlmFeature.TECHNICAL_ALIGNMENT);
        return termExtractionBudget(config, modelOf(config));
    }

    private ChatClient termExtractionChatClient(
            OptionalInt providerOutputLimit, LlmCallAttribution attribution) {
        // The attribution is checked before any settings lookup, so a mismatched caller fails
        // without touching provider configuration.
        requireFeature(attribution, LlmUsageFeature.TECHNICAL_ALIGNMENT);
        SystemAiSettingsResolvedDto config = llmFeatureProviderResolver.resolve(LlmFeature.TECHNICAL_ALIGNMENT);
        String model = modelOf(config);
        // merge with Math::min keeps the lowest report: 16000 then 8192 stores 8192, and a later
        // 20000 leaves 8192. ConcurrentHashMap applies each merge atomically for concurrent
        // callers.
        providerOutputLimit.ifPresent(limit -> learnedOutputLimits.merge(
                outputLimitKey(config, model), limit, Math::min));
        // Computed after the merge, so a limit just recorded already applies to this client.
        TermExtractionBudget budget = termExtractionBudget(config, model);
        return analysisBuilder(config, attribution)
            .defaultSystem(TERM_EXTRACTION_SYSTEM_PROMPT)
            .defaultOptions(configuredLlmProviderResolver.chatOptionsFor(
                config, 0.2, budget.sentTokens()
            ))
            .build();
    }

    private TermExtractionBudget termExtractionBudget(
            SystemAiSettingsResolvedDto config, String model) {
        // The requested ceiling comes from LlmTokenLimitResolver for this framework's property
        // key, the model and the technical-alignment key, falling back to 32000.
        int required = llmTokenLimitResolver.resolveMaxOutputTokens(
                config.getFramework().getPropertyKey(), model, "technical-alignment",
                TERM_EXTRACTION_MAX_TOKENS);
        // Integer.MAX_VALUE as the default leaves the requested ceiling untouched when nothing is
        // learned. For example, with a required 32000: no entry sends 32000, a learned 8192 sends
        // 8192, and a learned 64000 still sends 32000.
        int learned = learnedOutputLimits.getOrDefault(outputLimitKey(config, model),
                Integer.MAX_VALUE);
        return new TermExtractionBudget(
                required, Math.min(required, learned), config.getFramework().name(), model);
    }

    private static String modelOf(SystemAiSettingsResolvedDto config) {
        // Null settings give a null model, which outputLimitKey then writes as the text null.
        return config.getSettings() == null ? null : config.getSettings().getModel();
    }

    private static String outputLimitKey(SystemAiSettingsResolvedDto config, String model) {
        // The endpoint or region in the key keeps limits apart: the same model behind two
        // endpoints learns two separate ceilings.
        return config.getFramework().name() + "|" + providerTarget(config.getSettings()) + "|" + model;
    }

    private static String providerTarget(AiSettings settings) {
        if (settings instanceof AzureSettings azure) return azure.getEndpoint();
        if (settings instanceof OpenAiSettings openai) return openai.getEndpoint();
        if (settings instanceof LiteLlmSettings litellm) return litellm.getEndpoint();
        if (settings instanceof OllamaSettings ollama) return ollama.getEndpoint();
        if (settings instanceof BedrockSettings bedrock) return bedrock.getRegion();
        // Null settings or any other settings type give no target, so all such models of one
        // framework share a key segment of null.
        return null;
    }

    /**
     * Chat client for classifying what kind of document is being read. Prompts are supplied
     * per request.
     */
    public ChatClient genreClassificationChatClient(LlmCallAttribution attribution) {
        requireFeature(attribution, LlmUsageFeature.TECHNICAL_ALIGNMENT);
        SystemAiSettingsResolvedDto config = llmFeatureProviderResolver.resolve(LlmFeature.TECHNICAL_ALIGNMENT);
        // Temperature 0.1 and a fixed 2048-token ceiling; learned limits do not apply here.
        return analysisBuilder(config, attribution)
            .defaultSystem(GENRE_CLASSIFICATION_SYSTEM_PROMPT)
            .defaultOptions(configuredLlmProviderResolver.chatOptionsFor(config, 0.1, 2048))
            .build();
    }

    public ChatClient documentClassificationChatClient(LlmCallAttribution attribution) {
        requireFeature(attribution, LlmUsageFeature.PROPOSAL_OUTLINE);
        SystemAiSettingsResolvedDto config = llmFeatureProviderResolver.resolve(LlmFeature.PROPOSAL_OUTLINE);
        // Temperature 0.3 and 10000 tokens, resolved against the proposal outline provider rather
        // than the technical alignment one.
        return analysisBuilder(config, attribution)
            .defaultSystem(DOCUMENT_CLASSIFICATION_SYSTEM_PROMPT)
            .defaultOptions(configuredLlmProviderResolver.chatOptionsFor(config, 0.3, 10000))
            .build();
    }

    /**
     * Chat client for proposal outline generation. It sets no default chat options.
     */
    public ChatClient outlineGenerationChatClient(LlmCallAttribution attribution) {
        requireFeature(attribution, LlmUsageFeature.PROPOSAL_OUTLINE);
        SystemAiSettingsResolvedDto config = llmFeatureProviderResolver.resolve(LlmFeature.PROPOSAL_OUTLINE);
        // With no default options, the model's own defaults govern temperature and output length.
        return analysisBuilder(config, attribution)
            .defaultSystem(OUTLINE_GENERATION_SYSTEM_PROMPT)
            .build();
    }

    /**
     * The JSON-repair advisor's own inner client: metering-only, with no repair advisor, so a
     * repair never recurses into repairing the repair. It is attributed via
     * {@link LlmCallAttribution#forJsonRepair()} and routed to its activity's provider.
     */
    public ChatClient repairChatClientFor(LlmCallAttribution attribution) {
        // requireFeature is not applied here. The provider is chosen from the derived repair
        // attribution's feature, so routedFeature decides which activities are accepted.
        LlmCallAttribution repair = attribution.forJsonRepair();
        SystemAiSettingsResolvedDto config = llmFeatureProviderResolver.resolve(routedFeature(repair));
        // Usage is metered under the derived repair attribution rather than the caller's original
        // one.
        return meteredBuilder(config, List.of(usageMetering(config, repair))).build();
    }

    /**
     * The settings one activity's LLM calls currently resolve to.
     */
    public SystemAiSettingsResolvedDto resolvedSettings(LlmFeature feature) {
        return llmFeatureProviderResolver.resolve(feature);
    }

    /**
     * The chat options matching an activity's own provider/model/parameter resolution, so a
     * single ad-hoc call (not a ChatClient) can be made directly against the resolved model.
     */
    public ChatOptions.Builder chatOptions(LlmFeature feature, double temperature, int maxTokens) {
        SystemAiSettingsResolvedDto config = llmFeatureProviderResolver.resolve(feature);
        // No advisors are involved, so calls made with these options are not logged, metered or
        // repaired by this factory.
        return configuredLlmProviderResolver.chatOptionsFor(config, temperature, maxTokens);
    }

    private ChatClient.Builder analysisBuilder(SystemAiSettingsResolvedDto config, LlmCallAttribution attribution) {
        List<Advisor> advisors = new ArrayList<>();
        advisors.add(new SimpleLoggerAdvisor());
        advisors.add(usageMetering(config, attribution));
        // Each analysis client gets a new JsonRepairAdvisor bound to the same attribution as its
        // metering advisor.
        advisors.add(new JsonRepairAdvisor(jsonRepairService, attribution));
        return meteredBuilder(config, advisors);
    }

    private ChatClient.Builder meteredBuilder(
            SystemAiSettingsResolvedDto config, List<Advisor> advisors) {
        // Each client gets a newly created chat model from the resolved settings; this factory
        // caches no models between calls.
        return ChatClient.builder(chatModelFactory.createChatModel(config))
            .defaultAdvisors(advisors);
    }

    private Advisor usageMetering(
            SystemAiSettingsResolvedDto config, LlmCallAttribution attribution) {
        // Per-call token usage goes to TokenUsageSink.NOOP, and timestamps come from a UTC system
        // clock.
        return new LlmUsageAdvisor(attribution, LlmProviderIdentity.of(config),
                usageStore, registry, TokenUsageSink.NOOP, Clock.systemUTC());
    }

    /**
     * A client built for the wrong activity would bill its calls to the wrong feature, so a
     * missing or mismatched attribution fails loudly.
     */
    private static void requireFeature(LlmCallAttribution attribution, LlmUsageFeature required) {
        // The null check comes first so the message never dereferences a null attribution. For
        // example, a proposal outline attribution passed to genreClassificationChatClient throws
        // here.
        if (attribution == null || attribution.feature() != required) {
            throw new IllegalArgumentException("This client is billed to " + required.getKey()
                + ", not " + (attribution == null ? "nobody" : attribution.feature().getKey()));
        }
    }

    /**
     * Maps the attribution's usage feature to the LLM feature whose provider the repair uses;
     * only Technical Alignment and Proposal Outline are supported.
     */
    private static LlmFeature routedFeature(LlmCallAttribution attribution) {
        // Any other usage feature throws, so repair clients exist only for the two activities that
        // build analysis clients.
        return switch (attribution.feature()) {
            case TECHNICAL_ALIGNMENT -> LlmFeature.TECHNICAL_ALIGNMENT;
            case PROPOSAL_OUTLINE -> LlmFeature.PROPOSAL_OUTLINE;
            default -> throw new IllegalArgumentException(
                "JSON repair runs only for Technical Alignment and Proposal Outline, not "
                    + attribution.feature().getKey());
        };
    }
}
