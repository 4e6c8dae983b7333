/*
 * Reads, saves, disables and tests the workspace's system AI settings in cloud mode, layering
 * deployment configuration over the stored row. Reads go through getSystemAiSettings, which picks
 * a repository row according to the Gen AI and RAG locks reported by configLock and, when either
 * lock is on, overlays config-built values section by section. Saves first resume an earlier row,
 * then overwrite framework, model, streaming and RAG endpoint with the injected defaults, so from
 * the request mainly the enabled flags and the RAG sharing flag survive. Both saves and disables
 * pass through recordingVisiSwitch, which locks the workspace, compares the enabled state before
 * and after the write, and records a switch only after the transaction commits.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.condition.CloudModeCondition;
import com.calvitra.entity.Context;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmConfigActivityRecorder;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.factory.SettingsDeserializationFactory;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.repository.SystemAiSettingsRepository;
import com.calvitra.systemaisettings.usage.ConnectionTestMeters;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Cloud implementation of {@link SystemAiSettingsService}.
 * Registered as a Spring bean in cloud mode.
 */
@Slf4j
@Service
@Conditional(CloudModeCondition.class)
@RequiredArgsConstructor
public class CloudSystemAiSettingsService extends SystemAiSettingsServiceBase implements SystemAiSettingsService {

	private final SystemAiSettingsRepository repository;
	private final ContextManagerService contextManagerService;
	private final VisiChatConfigLockService configLock;
	private final LlmConfigActivityRecorder activityRecorder;
	private final ConnectionTestMeters connectionTestMeters;

	/**
	 * Default endpoint and model are combined by SettingsDeserializationFactory.buildSettings both
	 * for saved rows and for codeDefaultVisiChatSettings.
	 */
	@Value("${vt.llm.visi-chat.default.endpoint:}")
	private String visiChatDefaultEndpoint;

	@Value("${vt.llm.visi-chat.default.model:global.anthropic.claude-sonnet-4-6}")
	private String visiChatDefaultModel;

	/** Default framework; must be a valid {@link AiFramework} enum name. */
	@Value("${vt.llm.visi-chat.default.framework:BEDROCK}")
	private String visiChatDefaultFramework;

	/** Default streaming preference for the framework-specific settings. */
	@Value("${vt.llm.visi-chat.default.streaming:true}")
	private Boolean visiChatDefaultStreaming;

	@Value("${vt.llm.visi-chat.default.rag.endpoint:http://rag-service.example}")
	private String visiChatDefaultRagEndpoint;

	/**
	 * Used twice: as the retrieval count written into saved RAG settings, and as
	 * defaultRetrievalSnippetCount stamped on every non-null DTO returned by getSystemAiSettings.
	 */
	@Value("${vt.llm.visi-chat.default.rag.snippet-count:75}")
	private Integer defaultRetrievalSnippetCount;

	/** Deployment-default RAG endpoint. */
	@Override
	protected List<String> deploymentRagEndpoints() {
		return List.of(visiChatDefaultRagEndpoint);
	}

	/**
	 * Example: Gen AI locked, RAG unlocked, decision row present gives framework, settings and
	 * streaming from config, the row's own RAG settings, enabled true and genAiManagedByConfig
	 * true.
	 */
	@Override
	public SystemAiSettingsResolvedDto getSystemAiSettings() {
		Context context = contextManagerService.getContext();
		if (context == null) {
			throw new IllegalStateException("Context is not initialized, unable to fetch system AI settings.");
		}
		boolean genAiLocked = configLock.isGenAiManagedByConfig();
		boolean ragLocked = configLock.isRagManagedByConfig();

		// When Gen AI is locked, read the Gen AI decision row; otherwise the enabled row.
		Optional<SystemAiSettingsResolvedDto> dbOpt = genAiLocked
				? repository.findEnabledDecisionRow(context.getWorkspaceId())
				: repository.findEnabledResolved(context.getWorkspaceId());
		SystemAiSettingsResolvedDto fromDb = dbOpt.orElse(null);

		// Neither lock: the stored row is returned as is apart from the default snippet count, and
		// a missing row gives null.
		if (!genAiLocked && !ragLocked) {
			if (fromDb != null)
				fromDb.setDefaultRetrievalSnippetCount(defaultRetrievalSnippetCount);
			return fromDb;
		}

		// Under a lock a missing row still yields null; config values are never returned without a
		// stored row.
		if (fromDb == null)
			return null;

		// mergeLockedSections mutates fromDb in place and can attach fromConfig's RAG object to
		// it.
		SystemAiSettingsResolvedDto fromConfig = configLock.buildResolved(defaultRetrievalSnippetCount);
		return mergeLockedSections(fromConfig, fromDb, genAiLocked, ragLocked);
	}

	@Override
	public SystemAiSettingsResolvedDto getSystemHealthChatSettings() {
		// Always the config-built settings, whatever the locks or stored rows say.
		return configLock.buildResolved(defaultRetrievalSnippetCount);
	}

	@Override
	public SystemAiSettingsResolvedDto getDeploymentVisiChatSettings() {
		// Under a Gen AI lock the deployment-configured settings apply instead of the code defaults.
		if (configLock.isGenAiManagedByConfig()) {
			return getSystemHealthChatSettings();
		}
		return codeDefaultVisiChatSettings();
	}

	@Override
	public SystemAiSettingsResolvedDto getLLMSettings(AiFramework framework) {
		// Once validateLLMFramework returns, the result is the code defaults regardless of which
		// framework was passed.
		validateLLMFramework(framework, visiChatDefaultFramework);
		return codeDefaultVisiChatSettings();
	}

	/**
	 * The code-defined Visi Chat defaults: framework, endpoint, model and streaming.
	 */
	private SystemAiSettingsResolvedDto codeDefaultVisiChatSettings() {
		// valueOf needs an exact constant name, so a property value like "bedrock" in lower case
		// throws IllegalArgumentException.
		AiFramework framework = AiFramework.valueOf(visiChatDefaultFramework);
		SystemAiSettingsResolvedDto defaults = new SystemAiSettingsResolvedDto();
		defaults.setFramework(framework);
		// The generic endpoint/model pair is built first and then deserialized into the
		// framework-specific settings type.
		defaults.setSettings(SettingsDeserializationFactory.deserialize(framework,
				SettingsDeserializationFactory.buildSettings(visiChatDefaultEndpoint, visiChatDefaultModel)));
		defaults.setStreaming(visiChatDefaultStreaming);
		return defaults;
	}

	/**
	 * Disables the settings row with the given id; a null id is ignored.
	 *
	 * @param id settings row id
	 */
	@Override
	@Transactional(rollbackFor = SQLException.class)
	public void disableSystemAiSettings(Long id) {
		if (id == null) return;
		Context context = contextManagerService.getContext();
		Integer workspaceId = context.getWorkspaceId();
		// Routed through recordingVisiSwitch so that disabling the last enabled row queues a
		// switch-off event after commit.
		recordingVisiSwitch(context.getUsername(), workspaceId,
				() -> repository.disableSettings(id, workspaceId, context.getUsername()));
	}

	@Override
	public void testAiSettings(SystemAiSettingsDto aiSettings) {
		// Gen AI and RAG are tested independently; with both flags false nothing is tested.
		if (aiSettings.isEnabled()) {
			testSystemAiSettings(aiSettings, connectionTestMeters.forSignedInAdmin(null));
		}
		if (aiSettings.isRagEnabled()) {
			testSystemRagSettings(aiSettings.getRagSettings());
		}
	}

	@Override
	@Transactional(rollbackFor = SQLException.class)
	public long saveSystemAiSettings(SystemAiSettingsDto aiSettings) {
		String updatedBy = contextManagerService.getContext().getUsername();
		Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
		// Order matters: resumePreviousDecisions may switch RAG on and copy the previous RAG
		// settings, and applyDefaults then replaces those settings with defaults, keeping only the
		// carried-over sharing flag.
		resumePreviousDecisions(aiSettings, workspaceId);
		applyDefaults(aiSettings);
		return recordingVisiSwitch(updatedBy, workspaceId,
				() -> repository.saveOrUpdate(aiSettings, updatedBy, workspaceId));
	}

	/**
	 * Runs a Visi enable-state write under a per-workspace lock, comparing the
	 * enabled state before and after, and records a switch event after commit
	 * only when it changed. Without a workspace the write runs unrecorded.
	 */
	private <T> T recordingVisiSwitch(String actor, Integer workspaceId, Supplier<T> write) {
		// No workspace means no lock and no before/after comparison.
		if (workspaceId == null) {
			log.warn("Visi switch for user {} has no workspace; the change is saved but not recorded", actor);
			return write.get();
		}
		// Taken before wasEnabled is read, so the before/after comparison brackets the write
		// inside the per-workspace lock.
		repository.lockWorkspaceSwitch(workspaceId);
		boolean wasEnabled = repository.hasEnabledSettings(workspaceId);
		T result = write.get();
		boolean nowEnabled = repository.hasEnabledSettings(workspaceId);
		// Example: disabling the only enabled row gives wasEnabled true and nowEnabled false, so
		// capabilitySwitched(..., false, ...) is queued; re-saving an already enabled row records
		// nothing.
		if (nowEnabled != wasEnabled) {
			afterCommit(() -> activityRecorder.capabilitySwitched(
					actor, LlmFeature.VISI_CHAT, nowEnabled, workspaceId));
		}
		return result;
	}

	/** Runs {@code action} after the current transaction commits, or now if none. */
	private static void afterCommit(Runnable action) {
		// With no active synchronization, as when called outside a transaction, the action runs
		// immediately.
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			action.run();
			return;
		}
		// afterCommit callbacks are not invoked on rollback, so a rolled-back write records no
		// event.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCommit() {
				action.run();
			}
		});
	}

	/**
	 * When enabling without an enabled decision row, resumes the latest saved
	 * row: its id is reused and, if the request leaves RAG off, its RAG settings
	 * are carried over.
	 */
	private void resumePreviousDecisions(SystemAiSettingsDto aiSettings, Integer workspaceId) {
		// Runs only when the request enables Gen AI and no enabled decision row exists; copying
		// the previous id makes the save target that existing row.
		if (aiSettings.isEnabled() && repository.findEnabledDecisionRow(workspaceId).isEmpty()) {
			repository.findLatest(workspaceId).ifPresent(previous -> {
				aiSettings.setId(previous.getId());
				// A request with RAG on keeps its own RAG settings; only a RAG-off request
				// inherits the previous RAG state.
				if (!aiSettings.isRagEnabled() && previous.isRagEnabled()) {
					aiSettings.setRagEnabled(true);
					aiSettings.setRagSettings(previous.getRagSettings());
				}
			});
		}
	}

	/**
	 * The framework is always overwritten with the default. Example: enabled false, ragEnabled
	 * true, sharing false gives empty settings, config RAG endpoint and snippet count, and sharing
	 * false.
	 */
	protected void applyDefaults(SystemAiSettingsDto aiSettings) {
		aiSettings.setFramework(AiFramework.valueOf(visiChatDefaultFramework));
		if (aiSettings.isEnabled()) {
			aiSettings.setSettings(SettingsDeserializationFactory.buildSettings(visiChatDefaultEndpoint, visiChatDefaultModel));
			aiSettings.setStreaming(visiChatDefaultStreaming);
		} else {
			aiSettings.setSettings(SettingsDeserializationFactory.buildEmpty());
		}
		if (aiSettings.isRagEnabled()) {
			RagSettings ragSettings = new RagSettings();
			ragSettings.setEndpoint(visiChatDefaultRagEndpoint);
			ragSettings.setRetrievalSnippetCount(defaultRetrievalSnippetCount);
			ragSettings.setSharingEnabled(sharingEnabled(aiSettings));
			aiSettings.setRagSettings(ragSettings);
		} else {
			// RAG off drops the RAG settings entirely, including any sharing flag that was sent.
			aiSettings.setRagSettings(null);
		}
	}

	/**
	 * Keeps the request's sharing flag; defaults to true when no RAG settings
	 * were sent.
	 */
	private boolean sharingEnabled(SystemAiSettingsDto aiSettings) {
		// Example: null RAG settings gives true; RAG settings with sharing false gives false.
		return aiSettings.getRagSettings() == null || aiSettings.getRagSettings().isSharingEnabled();
	}

	private boolean sharingEnabledFromDb(SystemAiSettingsResolvedDto fromDb) {
		// Any missing piece reads as false, the opposite default to sharingEnabled.
		return fromDb != null && fromDb.getRagSettings() != null && fromDb.getRagSettings().isSharingEnabled();
	}

	/**
	 * For each locked section, overlays the config-derived values onto fromDb and
	 * flags the section as managed by config. The RAG sharing flag is kept from
	 * the DB.
	 */
	private SystemAiSettingsResolvedDto mergeLockedSections(
			SystemAiSettingsResolvedDto fromConfig,
			SystemAiSettingsResolvedDto fromDb,
			boolean genAiLocked,
			boolean ragLocked) {
		if (genAiLocked) {
			fromDb.setFramework(fromConfig.getFramework());
			// The row read under a Gen AI lock is the decision row, so it is shown as enabled.
			fromDb.setEnabled(true);
			fromDb.setSettings(fromConfig.getSettings());
			fromDb.setStreaming(fromConfig.isStreaming());
			fromDb.setGenAiManagedByConfig(true);
		}
		if (ragLocked) {
			// Config RAG settings are applied only when the stored row has RAG on and config
			// supplies them; otherwise the row's RAG settings stay, but the section is still
			// flagged as managed by config.
			if (fromDb.isRagEnabled() && fromConfig.getRagSettings() != null) {
				// Endpoint and snippet count from config, sharing flag from the DB.
				RagSettings ragFromConfig = fromConfig.getRagSettings();
				// The flag is set on the config object before it is attached to fromDb.
				ragFromConfig.setSharingEnabled(sharingEnabledFromDb(fromDb));
				fromDb.setRagSettings(ragFromConfig);
			}
			fromDb.setRagManagedByConfig(true);
		}
		// Stamped on every path, matching the unlocked branch of getSystemAiSettings.
		fromDb.setDefaultRetrievalSnippetCount(defaultRetrievalSnippetCount);
		return fromDb;
	}
}
