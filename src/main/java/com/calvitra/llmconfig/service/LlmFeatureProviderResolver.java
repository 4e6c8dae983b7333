/*
 * Decides which LLM provider settings each feature's requests use, and builds the per-feature
 * status shown on the configuration screen. Both paths first look for the feature's global
 * assignment row, but only when the routing mode consults assignments. Without a row they fall
 * back to instance or deployment configuration mapped per feature, but only when the routing mode
 * allows fallback. resolve throws when nothing usable exists, while isConfigured,
 * hasEnabledAssignment and describe report the same decision without throwing. resolve also caches
 * its result per feature through LlmProviderPins and writes the enabled and streaming flags onto
 * the settings object it returns.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.documentstore.db.tables.pojos.LlmConnection;
import com.calvitra.documentstore.db.tables.pojos.LlmFeatureAssignment;
import com.calvitra.llmconfig.dto.AssignmentSource;
import com.calvitra.llmconfig.dto.LlmFeatureStatusResponse;
import com.calvitra.llmconfig.exception.LlmFeatureNotConfiguredException;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.model.SwitchAttribution;
import com.calvitra.llmconfig.repository.LlmFeatureAssignmentRepository;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.repository.LlmFlowSettingRepository;
import com.calvitra.systemaisettings.service.AiFeatureToggleService;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.ImageGenerationDeploymentProvider;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;
import com.calvitra.systemaisettings.service.VisiEverywhereDeploymentProvider;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LlmFeatureProviderResolver {

  /**
   * These property trees are reported as the status's managedByProperty when a fallback provider
   * comes from configuration. describeVisiEverywhereFallback chooses between the Everywhere and
   * Visi chat trees.
   */
  private static final String MANAGED_BY_ANALYSIS_PROPERTY = "vt.llm.analysis.*";
  private static final String MANAGED_BY_VISI_CHAT_PROPERTY = "vt.llm.visi-chat.default.*";
  private static final String MANAGED_BY_VISI_EVERYWHERE_PROPERTY = "vt.llm.visi-everywhere.*";
  private static final String MANAGED_BY_IMAGE_GENERATION_PROPERTY = "vt.llm.image-generation.*";

  private final LlmFeatureAssignmentRepository assignmentRepository;
  private final LlmConnectionService connectionService;
  private final SystemAiSettingsService systemAiSettingsService;
  private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
  private final LlmFlowSettingRepository flowSettingRepository;
  /**
   * Gates three decisions: consultsAssignments for activeAssignment, allowsFallback for
   * resolveFallback and describeFallback, and isConfigurationReadOnly for the Everywhere and
   * image-generation fallbacks and for switch attribution.
   */
  private final LlmRoutingMode routingMode;
  private final AiFeatureToggleService aiFeatureToggleService;

  // The following collaborators are injected lazily and resolved on first use.
  @Lazy @Autowired private VisiEverywhereSwitch visiEverywhereSwitch;

  @Lazy @Autowired private VisiEverywhereDeploymentProvider visiEverywhereDeploymentProvider;

  /** Last admin switch change, for attributing a read-only config switch. */
  @Lazy @Autowired private CapabilitySwitchHistory capabilitySwitchHistory;

  @Lazy @Autowired private ImageGenerationSwitch imageGenerationSwitch;

  @Lazy @Autowired private ImageGenerationDeploymentProvider imageGenerationDeploymentProvider;

  /**
   * The provider a feature's request must use, or throws {@link LlmFeatureNotConfiguredException}
   * when it has none. A provider already pinned for the feature in the current {@code
   * LlmProviderPins} scope is reused; otherwise the feature is resolved live and the result is
   * {@code remember}ed in that scope.
   */
  public SystemAiSettingsResolvedDto resolve(LlmFeature feature) {
    // resolveLive runs only when nothing is pinned yet. remember can return a provider that
    // another thread sharing the scope stored first, and then the one resolved here is dropped. If
    // resolveLive throws, nothing is remembered and the next call tries again.
    return LlmProviderPins.pinned(feature)
        .orElseGet(() -> LlmProviderPins.remember(feature, resolveLive(feature)));
  }

  private SystemAiSettingsResolvedDto resolveLive(LlmFeature feature) {
    Optional<LlmFeatureAssignment> assignment = activeAssignment(feature);
    if (assignment.isPresent()) {
      LlmFeatureAssignment row = assignment.get();
      // A present row is the only answer: a disabled row, or one without a connection, throws here
      // rather than trying the instance fallback below.
      if (!row.getEnabled() || row.getConnectionId() == null) {
        throw new LlmFeatureNotConfiguredException(feature);
      }
      LlmConnection connection = connectionService.requireConnection(row.getConnectionId());
      // A saved key that no longer decrypts cannot build a working client, so the feature is
      // reported as not configured rather than failing deep inside the request.
      if (!connectionService.isCredentialReadable(connection)) {
        throw new LlmFeatureNotConfiguredException(
            feature,
            "The stored API key for this provider cannot be decrypted. Check that"
                + " vt.llm.credentials.secret is the secret the key was saved with, or"
                + " enter the key again.");
      }
      // The connection's settings get the per-feature flags before they are returned and pinned.
      return withRuntimeFlags(feature, connectionService.resolveSettings(connection));
    }
    // No assignment: the instance configuration answers, when the routing mode allows it.
    return resolveFallback(feature).orElseThrow(() -> new LlmFeatureNotConfiguredException(feature));
  }

  /** Folds the per-feature runtime flags into a freshly assigned provider. */
  private SystemAiSettingsResolvedDto withRuntimeFlags(LlmFeature feature, SystemAiSettingsResolvedDto provider) {
    // Only an enabled assignment reaches resolution, so the resulting client runs unconditionally.
    provider.setEnabled(true);
    // TECHNICAL_ALIGNMENT, PROPOSAL_OUTLINE and IMAGE_GENERATION come back with only enabled set;
    // Visi chat also takes streaming and the row's id and RAG fields.
    if (feature == LlmFeature.VISI_EVERYWHERE) {
      // Everywhere has no streaming setting of its own and follows the Visi chat one.
      return withVisiStreaming(provider);
    }
    if (feature != LlmFeature.VISI_CHAT) {
      return provider;
    }
    // If the instance row cannot be read, streaming defaults to on and the provider keeps its own
    // id and RAG values. Example: override empty and row streaming false gives streaming false,
    // with the row's id copied.
    SystemAiSettingsResolvedDto row = visiChatRowOrNull();
    provider.setStreaming(visiChatStreaming(row));
    if (row == null) {
      return provider;
    }
    // Carry over the id and the RAG settings of the instance Visi chat row.
    provider.setId(row.getId());
    provider.setRagEnabled(row.isRagEnabled());
    provider.setRagSettings(row.getRagSettings());
    provider.setDefaultRetrievalSnippetCount(row.getDefaultRetrievalSnippetCount());
    provider.setRagManagedByConfig(row.isRagManagedByConfig());
    return provider;
  }

  /** Streaming follows the Visi chat streaming setting. */
  private SystemAiSettingsResolvedDto withVisiStreaming(SystemAiSettingsResolvedDto provider) {
    provider.setStreaming(visiChatStreaming(visiChatRowOrNull()));
    return provider;
  }

  /**
   * The override wins; otherwise the streaming value already on the settings object stays.
   * visiChatStreaming reads the instance row instead. Fallback results use this version.
   */
  private SystemAiSettingsResolvedDto withDeploymentStreaming(SystemAiSettingsResolvedDto provider) {
    provider.setStreaming(aiFeatureToggleService.visiChatStreamingOverride().orElse(provider.isStreaming()));
    return provider;
  }

  /**
   * The admin streaming override wins; otherwise the row's streaming flag, defaulting to on when
   * there is no row.
   */
  private boolean visiChatStreaming(SystemAiSettingsResolvedDto legacyRow) {
    // Example: override empty and row null gives true; override false gives false whatever the row
    // says.
    return aiFeatureToggleService.visiChatStreamingOverride().orElseGet(() -> legacyRow == null || legacyRow.isStreaming());
  }

  /**
   * True when a usable provider exists: an enabled assignment to a connection whose saved key still
   * decrypts, or, without an assignment, the instance fallback. An assigned feature backed by an
   * unreadable key reports unconfigured.
   */
  public boolean isConfigured(LlmFeature feature) {
    Optional<LlmFeatureAssignment> assignment = activeAssignment(feature);
    if (assignment.isPresent()) {
      LlmFeatureAssignment row = assignment.get();
      // Mirrors resolveLive: once a row exists the fallback is never consulted, so a disabled row,
      // or a missing or unreadable connection, gives false even when instance configuration would
      // work.
      return row.getEnabled() && usableConnection(row).isPresent();
    }
    return resolveFallback(feature).isPresent();
  }

  /**
   * True when an assignment row exists for the feature, regardless of whether it is enabled or
   * its connection still exists.
   */
  public boolean hasAssignment(LlmFeature feature) {
    return activeAssignment(feature).isPresent();
  }

  /**
   * True when an assignment row exists, is enabled, and points at a connection whose saved key
   * still decrypts. Distinct from {@link #hasAssignment}, which is true for disabled rows; distinct
   * from {@link #isConfigured}, which also counts the instance fallback.
   */
  public boolean hasEnabledAssignment(LlmFeature feature) {
    return activeAssignment(feature)
        .filter(LlmFeatureAssignment::getEnabled)
        .filter(row -> usableConnection(row).isPresent())
        .isPresent();
  }

  /**
   * The {@code last_test_status} of the connection this feature is assigned, or empty when the
   * feature has no assignment or the assigned connection is gone or unreadable.
   */
  public Optional<String> assignedConnectionTestStatus(LlmFeature feature) {
    // Does not check the row's enabled flag, so a disabled assignment still reports its
    // connection's last test status.
    return activeAssignment(feature)
        .flatMap(this::usableConnection)
        .map(LlmConnection::getLastTestStatus);
  }

  /** Throws {@link LlmFeatureNotConfiguredException} when neither assignment nor fallback exists. */
  public void requireConfigured(LlmFeature feature) {
    // Unlike resolve, this neither reads nor fills LlmProviderPins.
    if (!isConfigured(feature)) {
      throw new LlmFeatureNotConfiguredException(feature);
    }
  }

  /**
   * Builds the configuration-screen status for one feature: the assigned connection when present,
   * otherwise the instance fallback when one applies, otherwise a neutral "not configured".
   * Model/framework are left blank for a not-configured feature (never guessed).
   */
  public LlmFeatureStatusResponse describe(LlmFeature feature) {
    Optional<LlmFeatureAssignment> assignment = activeAssignment(feature);
    if (assignment.isPresent()) {
      LlmFeatureAssignment row = assignment.get();
      // A row without a connection is described as assigned-but-empty and never falls through to
      // the fallback.
      if (row.getConnectionId() == null) {
        return describeWithoutProvider(feature, row);
      }
      Optional<LlmConnection> connection = findConnection(row);
      // A connection id whose connection no longer exists is described like a row without one.
      if (connection.isPresent()) {
        return describeAssignment(feature, row, connection.get());
      }
      return describeWithoutProvider(feature, row);
    }
    return describeFallback(feature);
  }

  private LlmFeatureStatusResponse describeAssignment(
      LlmFeature feature, LlmFeatureAssignment row, LlmConnection connection) {
    // readable sets the ready value and decides whether the decryption message is included.
    // enabled comes from the row on its own, so a status can be enabled but not ready.
    boolean readable = connectionService.isCredentialReadable(connection);
    return new LlmFeatureStatusResponse(
        feature.getPublicName(),
        readable,
        row.getEnabled(),
        AssignmentSource.ASSIGNED,
        connection.getId(),
        connection.getName(),
        connection.getFramework(),
        connection.getModel(),
        connection.getRegion(),
        connection.getAuthMethod(),
        hasTunedTokenLimit(connection.getFramework(), connection.getModel(), feature),
        row.getUpdatedBy(),
        row.getUpdatedAt(),
        null,
        readable
            ? null
            : "The stored API key for this provider cannot be decrypted. Check that"
                + " vt.llm.credentials.secret is the secret the key was saved with, or"
                + " enter the key again.",
        streamingFor(feature));
  }

  /**
   * An assignment row without a connection: the feature is neither ready nor enabled, but the
   * status still carries who updated the row and when.
   */
  private LlmFeatureStatusResponse describeWithoutProvider(
      LlmFeature feature, LlmFeatureAssignment row) {
    return new LlmFeatureStatusResponse(
            feature.getPublicName(),
            false,
            false,
            AssignmentSource.ASSIGNED,
            null,
            null,
            null,
            null,
            null,
            null,
            false,
            row.getUpdatedBy(),
            row.getUpdatedAt(),
            null,
            null,
            streamingFor(feature));
  }

  /** Only VISI_CHAT reports a streaming flag; it is null for the other features. */
  private Boolean streamingFor(LlmFeature feature) {
    // Used for assigned rows, where a missing instance row means streaming on.
    return feature == LlmFeature.VISI_CHAT ? visiChatStreaming(visiChatRowOrNull()) : null;
  }

  /** {@link #streamingFor} for the instance fallback, where a missing row means no streaming. */
  private Boolean fallbackStreamingFor(LlmFeature feature) {
    if (feature != LlmFeature.VISI_CHAT) {
      return null;
    }
    SystemAiSettingsResolvedDto row = visiChatRowOrNull();
    // Example: override empty and row null gives false here, whereas visiChatStreaming gives true.
    return aiFeatureToggleService.visiChatStreamingOverride().orElse(row != null && row.isStreaming());
  }

  /** Empty when the routing mode does not consult assignments. */
  private Optional<LlmFeatureAssignment> activeAssignment(LlmFeature feature) {
    if (!routingMode.consultsAssignments()) {
      return Optional.empty();
    }
    // Only the feature's global row is consulted.
    return assignmentRepository.findGlobal(feature);
  }

  private Optional<LlmConnection> findConnection(LlmFeatureAssignment row) {
    if (row.getConnectionId() == null) {
      return Optional.empty();
    }
    return connectionService.findConnection(row.getConnectionId());
  }

  /** The assigned connection, but only when its saved key still decrypts. */
  private Optional<LlmConnection> usableConnection(LlmFeatureAssignment row) {
    // An unreadable key makes the connection count as absent for isConfigured,
    // hasEnabledAssignment and assignedConnectionTestStatus. describe still shows it, marked not
    // ready.
    return findConnection(row).filter(connectionService::isCredentialReadable);
  }

  /**
   * Instance-configuration fallback, mapped per feature. Returns empty when the routing mode does
   * not allow a fallback or when the feature's configuration yields no provider.
   */
  private Optional<SystemAiSettingsResolvedDto> resolveFallback(LlmFeature feature) {
    if (!routingMode.allowsFallback()) {
      return Optional.empty();
    }
    // This switch expression over the enum has no default, so adding an LlmFeature constant fails
    // compilation until it gets a case here, in describeFallback and in isSwitchedOn.
    return switch (feature) {
      case VISI_CHAT -> resolveVisiChatFallback();
      case TECHNICAL_ALIGNMENT, PROPOSAL_OUTLINE -> resolveAnalysisFallback();
      case VISI_EVERYWHERE -> resolveVisiEverywhereFallback();
      case IMAGE_GENERATION -> resolveImageGenerationFallback();
    };
  }

  Optional<SystemAiSettingsResolvedDto> resolveImageGenerationFallback() {
    // Outside read-only configuration, image generation has no fallback and needs an assignment.
    if (!routingMode.isConfigurationReadOnly()) {
      return Optional.empty();
    }
    return imageGenerationDeploymentProvider.resolve();
  }

  /**
   * Everywhere under read-only configuration: the everywhere deployment first, then the deployment
   * Visi chat settings, then the instance Visi chat row. The result is enabled and its streaming
   * follows the admin override.
   */
  Optional<SystemAiSettingsResolvedDto> resolveVisiEverywhereFallback() {
    if (!routingMode.isConfigurationReadOnly()) {
      return Optional.empty();
    }
    // Optional.or calls each supplier only when the previous source is empty. Example: no
    // Everywhere deployment and invalid deployment Visi chat settings leave the instance Visi chat
    // row, used only if its settings are valid.
    return visiEverywhereDeploymentProvider
        .resolve()
        .or(this::deploymentVisiChatProvider)
        .or(this::resolveVisiChatFallback)
        .map(
            resolved -> {
              // Everywhere fallbacks are forced enabled; resolveVisiChatFallback leaves the row's
              // own enabled flag as it is.
              resolved.setEnabled(true);
              return withDeploymentStreaming(resolved);
            });
  }

  /** The instance Visi chat row, when its settings are valid. */
  private Optional<SystemAiSettingsResolvedDto> resolveVisiChatFallback() {
    // Only the streaming override is applied here; enabled stays as the row has it.
    return withValidProvider(visiChatRowOrNull()).map(this::withDeploymentStreaming);
  }

  /** The deployment Visi chat settings, when valid; empty when they cannot be read. */
  private Optional<SystemAiSettingsResolvedDto> deploymentVisiChatProvider() {
    try {
      // A thrown read is turned into empty so the next source in resolveVisiEverywhereFallback can
      // still be tried.
      return withValidProvider(systemAiSettingsService.getDeploymentVisiChatSettings());
    } catch (RuntimeException ex) {
      // Settings that cannot be read count as no settings at all.
      return Optional.empty();
    }
  }

  private static Optional<SystemAiSettingsResolvedDto> withValidProvider(
      SystemAiSettingsResolvedDto settings) {
    if (settings == null) {
      return Optional.empty();
    }
    AiSettings aiSettings = settings.getSettings();
    // A null settings object and invalid settings both give empty; AiSettings.isValid decides
    // validity.
    return aiSettings != null && aiSettings.isValid() ? Optional.of(settings) : Optional.empty();
  }

  private Optional<SystemAiSettingsResolvedDto> resolveAnalysisFallback() {
    if (!configuredLlmProviderResolver.isConfigured()) {
      return Optional.empty();
    }
    // TECHNICAL_ALIGNMENT and PROPOSAL_OUTLINE share this one configured provider.
    return Optional.of(configuredLlmProviderResolver.resolve());
  }

  /** {@code null} when the instance settings cannot be read. */
  private SystemAiSettingsResolvedDto visiChatRowOrNull() {
    try {
      return systemAiSettingsService.getSystemAiSettings();
    } catch (RuntimeException ex) {
      // Callers treat null as no row: visiChatStreaming turns it into streaming on,
      // fallbackStreamingFor into off, and withValidProvider into empty.
      return null;
    }
  }

  private LlmFeatureStatusResponse describeFallback(LlmFeature feature) {
    if (!routingMode.allowsFallback()) {
      // Without fallback every feature reports source NONE with no provider details, and enabled
      // is false because nothing resolved.
      return fallbackStatus(feature, Optional.empty(), AssignmentSource.NONE, null);
    }
    return switch (feature) {
      case VISI_CHAT -> describeVisiChatFallback();
      case TECHNICAL_ALIGNMENT, PROPOSAL_OUTLINE -> describeAnalysisFallback(feature);
      case VISI_EVERYWHERE -> describeVisiEverywhereFallback();
      case IMAGE_GENERATION -> describeImageGenerationFallback();
    };
  }

  private LlmFeatureStatusResponse describeImageGenerationFallback() {
    Optional<SystemAiSettingsResolvedDto> resolved = resolveImageGenerationFallback();
    AssignmentSource source =
        resolved.isPresent() ? AssignmentSource.MANAGED_BY_CONFIG : AssignmentSource.NONE;
    return fallbackStatus(
        LlmFeature.IMAGE_GENERATION,
        resolved,
        source,
        resolved.isPresent() ? MANAGED_BY_IMAGE_GENERATION_PROPERTY : null);
  }

  private LlmFeatureStatusResponse describeVisiEverywhereFallback() {
    Optional<SystemAiSettingsResolvedDto> resolved = resolveVisiEverywhereFallback();
    AssignmentSource source =
        resolved.isPresent() ? AssignmentSource.MANAGED_BY_CONFIG : AssignmentSource.NONE;
    // Name the property tree that supplies the provider.
    String managedByProperty =
        visiEverywhereDeploymentProvider.isConfigured()
            ? MANAGED_BY_VISI_EVERYWHERE_PROPERTY
            : MANAGED_BY_VISI_CHAT_PROPERTY;
    return fallbackStatus(
        LlmFeature.VISI_EVERYWHERE,
        resolved,
        source,
        resolved.isPresent() ? managedByProperty : null);
  }

  private LlmFeatureStatusResponse describeVisiChatFallback() {
    Optional<SystemAiSettingsResolvedDto> active = resolveVisiChatFallback();
    // Falls back to the deployment settings so the status can still name a provider.
    Optional<SystemAiSettingsResolvedDto> provider = active.or(this::deploymentVisiChatProvider);
    SystemAiSettingsResolvedDto row = visiChatRowOrNull();
    // Either the instance row or the displayed provider can mark the feature as managed by
    // configuration.
    boolean managedByConfig =
        (row != null && row.isGenAiManagedByConfig())
            || provider.map(SystemAiSettingsResolvedDto::isGenAiManagedByConfig).orElse(false);
    AssignmentSource source;
    if (managedByConfig) {
      source = AssignmentSource.MANAGED_BY_CONFIG;
    } else {
      source = provider.isPresent() ? AssignmentSource.INSTANCE_DEFAULT : AssignmentSource.NONE;
    }
    // Enabled needs the instance row path itself, not the deployment-only provider, plus the admin
    // switches.
    boolean enabled = active.isPresent() && isSwitchedOn(LlmFeature.VISI_CHAT);
    return fallbackStatus(
        LlmFeature.VISI_CHAT,
        provider,
        enabled,
        source,
        managedByConfig ? MANAGED_BY_VISI_CHAT_PROPERTY : null);
  }

  private LlmFeatureStatusResponse describeAnalysisFallback(LlmFeature feature) {
    Optional<SystemAiSettingsResolvedDto> resolved = resolveAnalysisFallback();
    AssignmentSource source =
        resolved.isPresent() ? AssignmentSource.MANAGED_BY_CONFIG : AssignmentSource.NONE;
    return fallbackStatus(
        feature,
        resolved,
        source,
        resolved.isPresent() ? MANAGED_BY_ANALYSIS_PROPERTY : null);
  }

  private LlmFeatureStatusResponse fallbackStatus(
      LlmFeature feature,
      Optional<SystemAiSettingsResolvedDto> resolved,
      AssignmentSource source,
      String managedByProperty) {
    // By default enabled means a provider resolved and the feature's admin switches are on.
    return fallbackStatus(
        feature,
        resolved,
        resolved.isPresent() && isSwitchedOn(feature),
        source,
        managedByProperty);
  }

  /**
   * Status for a fallback provider. The provider details are filled in whenever one resolved, even
   * when the feature is not enabled.
   */
  private LlmFeatureStatusResponse fallbackStatus(
      LlmFeature feature,
      Optional<SystemAiSettingsResolvedDto> resolved,
      boolean enabled,
      AssignmentSource source,
      String managedByProperty) {
    AiSettings settings = resolved.map(SystemAiSettingsResolvedDto::getSettings).orElse(null);
    String model = settings == null ? null : settings.getModel();
    // The enum constant name is stored, which hasTunedTokenLimit turns back into an AiFramework
    // with valueOf.
    String framework = settings == null ? null : settings.getFrameworkType().name();
    // There is no assignment row to take the updater from; under read-only configuration the last
    // switch change supplies it.
    Optional<SwitchAttribution> attribution = switchAttribution(feature);
    // Connection id, region and auth method stay null because no connection backs a fallback; the
    // display name is built from framework and model.
    return new LlmFeatureStatusResponse(
        feature.getPublicName(),
        resolved.isPresent(),
        enabled,
        source,
        null,
        ProviderDisplayName.of(framework, model),
        framework,
        model,
        null,
        null,
        hasTunedTokenLimit(framework, model, feature),
        attribution.map(SwitchAttribution::updatedBy).orElse(null),
        attribution.map(SwitchAttribution::updatedAt).orElse(null),
        managedByProperty,
        null,
        fallbackStreamingFor(feature));
  }

  private Optional<SwitchAttribution> switchAttribution(LlmFeature feature) {
    if (!routingMode.isConfigurationReadOnly()) {
      return Optional.empty();
    }
    // Only read-only configuration has switch history to attribute an update to.
    return capabilitySwitchHistory.lastSwitch(feature);
  }

  /** Whether the admin switches for the feature are on. */
  private boolean isSwitchedOn(LlmFeature feature) {
    return switch (feature) {
      // Visi chat needs both its toggle and the effective setting; the analysis features need the
      // shared analysis toggle and their own feature toggle.
      case VISI_CHAT ->
          aiFeatureToggleService.isVisiChatEnabled()
              && systemAiSettingsService.isVisiChatEffectivelyEnabled();
      case TECHNICAL_ALIGNMENT, PROPOSAL_OUTLINE ->
          aiFeatureToggleService.isAnalysisToggleOn() && aiFeatureToggleService.isFeatureOn(feature);
      case VISI_EVERYWHERE -> visiEverywhereSwitch.isOn();
      case IMAGE_GENERATION -> imageGenerationSwitch.isOn();
    };
  }

  private boolean hasTunedTokenLimit(String framework, String model, LlmFeature feature) {
    // Without a framework or a non-blank model there is nothing to look up, so the answer is
    // false.
    if (framework == null || model == null || model.isBlank()) {
      return false;
    }
    try {
      // The framework string must match an AiFramework constant name. An unknown name makes
      // valueOf throw IllegalArgumentException, which gives false. A limit is tuned when a
      // max-output-token row exists for the provider key, model and the feature's token flow.
      String providerKey = AiFramework.valueOf(framework).getPropertyKey();
      return flowSettingRepository
          .findMaxOutputTokens(providerKey, model, feature.getTokenFlow())
          .isPresent();
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }
}
