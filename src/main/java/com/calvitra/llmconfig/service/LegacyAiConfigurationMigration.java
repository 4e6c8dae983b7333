/*
 * Migrates the legacy AI configuration into stored connections and global feature assignments.
 * migrateIfDue first locks and claims the migration record. It then finds the text features
 * without a global assignment and pairs each with a legacy provider. migrate finds or creates one
 * connection per provider identity and inserts the assignments. An outcome is always recorded when
 * anything is migrated, but the early "nothing to do" outcomes are recorded only on the first
 * claimed run.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.documentstore.db.tables.pojos.LlmConnection;
import com.calvitra.llmconfig.exception.LlmCredentialUnreadableException;
import com.calvitra.llmconfig.model.LegacyAiConfiguration;
import com.calvitra.llmconfig.model.LegacyConfigMigrationOutcome;
import com.calvitra.llmconfig.model.LegacyProvider;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.model.LlmModality;
import com.calvitra.llmconfig.repository.LlmConnectionRepository;
import com.calvitra.llmconfig.repository.LlmFeatureAssignmentRepository;
import com.calvitra.llmconfig.repository.LlmLegacyConfigMigrationRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Moves the legacy AI configuration into the managed provider catalog,
 * assigning it to the text features that have no global assignment yet.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class LegacyAiConfigurationMigration {

	/**
	 * This actor name is recorded on connections created here, on the inserted assignments and on
	 * the activity entries.
	 */
	public static final String UPGRADE_ACTOR = "system:upgrade";
	private static final String TEST_STATUS_FAILED = "FAILED";
	/**
	 * The legacy provider's problem text is appended to this prefix and stored as the last test
	 * message.
	 */
	private static final String INCOMPLETE_MESSAGE_PREFIX = "Migrated from the previous configuration: ";

	private final LlmConfigModeService llmConfigModeService;
	private final LlmLegacyConfigMigrationRepository migrationRepository;
	private final LlmConnectionRepository connectionRepository;
	private final LlmFeatureAssignmentRepository assignmentRepository;
	private final LegacyAiConfigurationReader legacyConfigurationReader;
	private final LlmCredentialCipher credentialCipher;
	private final LlmConfigActivityRecorder activityRecorder;

	/**
	 * REQUIRES_NEW runs the migration in its own transaction, independent of any caller's.
	 * rollbackFor Exception makes checked exceptions roll it back too.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
	public void migrateIfDue() {
		if (llmConfigModeService.isReadOnly()) {
			return;
		}
		// The lock is taken before the claim and before any assignment is read, so the
		// read-then-insert steps below all happen after it.
		migrationRepository.lockForMigration();
		// firstRun only controls whether an early-exit outcome is recorded. A later run that finds
		// nothing to do leaves the stored outcome as it was.
		boolean firstRun = migrationRepository.claim();

		// Only TEXT features are considered. A feature with any global assignment, enabled or not,
		// counts as decided.
		List<LlmFeature> undecided = Arrays.stream(LlmFeature.values())
				.filter(feature -> feature.getModality() == LlmModality.TEXT)
				.filter(feature -> assignmentRepository.findGlobal(feature).isEmpty())
				.toList();
		if (undecided.isEmpty()) {
			finishFirstRun(firstRun, LegacyConfigMigrationOutcome.PROVIDERS_ALREADY_EXIST);
			return;
		}

		// Example: with Visi Chat and Technical Alignment undecided, a null legacy Visi Chat
		// provider and a set analysis provider, sources holds only Technical Alignment.
		Map<LlmFeature, Source> sources = sourcesFor(legacyConfigurationReader.read(), undecided);
		if (sources.isEmpty()) {
			finishFirstRun(firstRun, LegacyConfigMigrationOutcome.NOTHING_CONFIGURED);
			return;
		}
		// migrate always records an outcome, whether or not this is the first run.
		migrate(sources);
	}

	/**
	 * Pairs each undecided feature with its legacy provider; features with
	 * nothing configured are left out.
	 */
	private static Map<LlmFeature, Source> sourcesFor(LegacyAiConfiguration legacy, List<LlmFeature> undecided) {
		Map<LlmFeature, Source> sources = new LinkedHashMap<>();
		for (LlmFeature feature : undecided) {
			// The switch expression must cover every LlmFeature constant, which is why Image
			// Generation has an explicit null case.
			Source source = switch (feature) {
				case VISI_CHAT -> sourceOrNull(legacy.visiChat(), legacy.visiChatOn());
				case TECHNICAL_ALIGNMENT,
					 PROPOSAL_OUTLINE -> sourceOrNull(legacy.analysis(), legacy.analysisOn());
				// Visi Everywhere is always passed a switch-off flag, so assign inserts its
				// assignment disabled.
				case VISI_EVERYWHERE -> sourceOrNull(legacy.visiEverywhere(), false);
				case IMAGE_GENERATION -> null;
			};
			if (source != null) {
				sources.put(feature, source);
			}
		}
		return sources;
	}

	/**
	 * The switch flag is kept even for incomplete providers; assign combines it with completeness.
	 */
	private static Source sourceOrNull(LegacyProvider provider, boolean switchedOn) {
		return provider == null ? null : new Source(provider, switchedOn);
	}

	private void migrate(Map<LlmFeature, Source> sources) {
		// Keyed by identity, so features sharing a legacy provider share one
		// connection, including one created earlier in this run.
		Map<ProviderIdentity, MigratedProvider> providers = new HashMap<>();
		List<String> assignments = new ArrayList<>();
		int created = 0;

		for (var entry : sources.entrySet()) {
			Source source = entry.getValue();
			// The map is checked first, then stored connections, and only then is a new connection
			// created, so each identity is resolved at most once per run.
			ProviderIdentity identity = ProviderIdentity.of(source.provider());
			MigratedProvider provider = providers.get(identity);
			if (provider == null) {
				provider = existingProvider(identity, source.provider());
				if (provider == null) {
					provider = createProvider(source.provider());
					// Only new connections are counted; reused ones add nothing to the logged
					// providersCreated.
					created++;
				}
				providers.put(identity, provider);
			}
			assign(entry.getKey(), provider, source.switchedOn(), assignments);
		}

		// A single incomplete provider makes the whole outcome INCOMPLETE, even when every other
		// provider is complete.
		LegacyConfigMigrationOutcome outcome = providers.values().stream().anyMatch(migrated -> !migrated.complete())
				? LegacyConfigMigrationOutcome.INCOMPLETE
				: LegacyConfigMigrationOutcome.MIGRATED;
		finish(outcome, created, assignments);
	}

	/**
	 * Finds an existing connection with the same identity, comparing its
	 * decrypted key.
	 */
	private MigratedProvider existingProvider(ProviderIdentity identity, LegacyProvider legacyProvider) {
		// Every stored connection is read and its key decrypted for the comparison; the first
		// match is used. Completeness is taken from the legacy provider, not from the connection's
		// stored test status.
		return connectionRepository.findAll().stream()
				.filter(connection -> identity.equals(
						ProviderIdentity.of(connection, readableKeyOrNull(connection))))
				.findFirst()
				.<MigratedProvider>map(connection -> new MigratedProvider(connection, legacyProvider.isComplete()))
				.orElse(null);
	}

	private MigratedProvider createProvider(LegacyProvider legacyProvider) {
		// The created connection, with its id, is needed for the activity record and for the
		// assignment.
		LlmConnection created = connectionRepository.create(toConnection(legacyProvider), UPGRADE_ACTOR);
		activityRecorder.providerAdded(UPGRADE_ACTOR, created.getId(),
				LlmConfigActivityRecorder.ProviderDetails.of(created));
		return new MigratedProvider(created, legacyProvider.isComplete());
	}

	private String readableKeyOrNull(LlmConnection connection) {
		try {
			return credentialCipher.decrypt(
					connection.getApiKey(), Boolean.TRUE.equals(connection.getApiKeyEncrypted()));
		} catch (LlmCredentialUnreadableException ex) {
			// An unreadable stored key is compared as absent.
			return null;
		}
	}

	private LlmConnection toConnection(LegacyProvider legacyProvider) {
		LlmConnection connection = new LlmConnection();
		String baseName = ProviderDisplayName.of(legacyProvider.framework(), legacyProvider.model());
		// The display name is built from the framework and model, and candidate names are checked
		// with existsByName.
		connection.setName(ProviderDisplayName.unique(baseName,
				name -> connectionRepository.existsByName(name, null)));
		connection.setFramework(legacyProvider.framework());
		connection.setModel(legacyProvider.model());
		connection.setEndpoint(legacyProvider.endpoint());
		connection.setRegion(legacyProvider.region());
		connection.setAuthMethod(legacyProvider.authMethod());

		String credential = legacyProvider.credential();
		// A null or blank credential leaves the key fields unset on the new connection.
		if (credential != null && !credential.isBlank()) {
			LlmCredentialCipher.Encoded encoded = credentialCipher.encrypt(credential);
			connection.setApiKey(encoded.value());
			connection.setApiKeyEncrypted(encoded.encrypted());
		}

		if (!legacyProvider.isComplete()) {
			// Incomplete providers are stored as failed, with the reason.
			connection.setLastTestStatus(TEST_STATUS_FAILED);
			connection.setLastTestMessage(INCOMPLETE_MESSAGE_PREFIX + legacyProvider.problem());
		}
		return connection;
	}

	/**
	 * Enables the feature only if the legacy switch was on and the provider is
	 * complete; does nothing if a global assignment already exists.
	 */
	private void assign(LlmFeature feature, MigratedProvider provider, boolean legacySwitchOn,
			List<String> assignments) {
		// Example: a legacy switch that was on, paired with an incomplete provider, gives a
		// disabled assignment.
		boolean enabled = legacySwitchOn && provider.complete();
		LlmConnection connection = provider.connection();
		// When a global assignment already exists, nothing is recorded and the feature is left out
		// of the logged list.
		if (!assignmentRepository.insertGlobalIfAbsent(feature, connection.getId(), enabled, UPGRADE_ACTOR)) {
			return;
		}
		activityRecorder.assignmentChanged(UPGRADE_ACTOR, feature,
				LlmConfigActivityRecorder.Assignment.NONE,
				new LlmConfigActivityRecorder.Assignment(connection.getId(), connection.getName(), enabled));
		// Log entries take the form of the feature's public name followed by "=on" or "=off".
		assignments.add(feature.getPublicName() + (enabled ? "=on" : "=off"));
	}

	private void finishFirstRun(boolean firstRun, LegacyConfigMigrationOutcome outcome) {
		if (firstRun) {
			finish(outcome, 0, List.of());
		}
	}

	private void finish(LegacyConfigMigrationOutcome outcome, int providersCreated, List<String> assignments) {
		migrationRepository.recordOutcome(outcome);
		log.info("Legacy AI configuration migration: outcome={}, providersCreated={}, assignments={}",
				outcome, providersCreated, assignments);
	}

	private static String normaliseEndpoint(String endpoint) {
		String trimmed = blankToNull(endpoint);
		// Example: the endpoint " api/v1// " is trimmed to "api/v1//" and its trailing slashes are
		// removed, giving "api/v1".
		return trimmed == null ? null : trimmed.replaceAll("/+$", "");
	}

	private static String blankToNull(String value) {
		// Blank or null values become null; any other value is trimmed.
		return value == null || value.isBlank() ? null : value.trim();
	}

	/**
	 * The fields that identify one provider, with blanks treated as absent and
	 * trailing slashes dropped from the endpoint.
	 */
	private record ProviderIdentity(
			String framework,
			String model,
			String endpoint,
			String region,
			String authMethod,
			String credential
	) {

		/**
		 * The framework is compared exactly as given, without blank or whitespace normalisation.
		 */
		static ProviderIdentity of(LegacyProvider provider) {
			return new ProviderIdentity(
					provider.framework(),
					blankToNull(provider.model()),
					normaliseEndpoint(provider.endpoint()),
					blankToNull(provider.region()),
					blankToNull(provider.authMethod()),
					blankToNull(provider.credential()));
		}

		/**
		 * The credential passed in is already decrypted. It is null when the stored key could not
		 * be read, so it can only match a legacy provider with no credential.
		 */
		static ProviderIdentity of(LlmConnection connection, String credential) {
			return new ProviderIdentity(
					connection.getFramework(),
					blankToNull(connection.getModel()),
					normaliseEndpoint(connection.getEndpoint()),
					blankToNull(connection.getRegion()),
					blankToNull(connection.getAuthMethod()),
					blankToNull(credential));
		}

		@Override
		public String toString() {
			// Leaves out the credential.
			return "ProviderIdentity[framework=" + framework + ", model=" + model + ", endpoint=" + endpoint + "]";
		}
	}

	/**
	 * complete comes from the legacy provider and decides both the outcome and whether an
	 * assignment may be enabled.
	 */
	private record MigratedProvider(LlmConnection connection, boolean complete) {
	}

	private record Source(LegacyProvider provider, boolean switchedOn) {
	}
}
