/*
 * Turns admin requests into LlmConnection rows and back into responses, deciding along the way
 * what happens to the stored API key. Create and update both normalise the form through
 * fromRequest and check the name is unique. They then settle the credential and validate the
 * connection as it would be stored, before anything is encrypted or written. Update also blocks a
 * modality change while features are assigned. Tests either load a saved row and record the
 * outcome on it, or build an unsaved draft and only return a result. Plaintext keys come only from
 * the cipher, and failure text that may carry one is redacted before it is logged, stored or
 * returned.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.documentstore.db.tables.pojos.LlmConnection;
import com.calvitra.imagegeneration.service.ImageConnectionTester;
import com.calvitra.llmconfig.dto.LlmConnectionRequest;
import com.calvitra.llmconfig.dto.LlmConnectionResponse;
import com.calvitra.llmconfig.dto.LlmConnectionTestResult;
import com.calvitra.llmconfig.exception.LlmConnectionInUseException;
import com.calvitra.llmconfig.exception.LlmConnectionNameInUseException;
import com.calvitra.llmconfig.exception.LlmConnectionNotFoundException;
import com.calvitra.llmconfig.exception.LlmConnectionTypeLockedException;
import com.calvitra.llmconfig.exception.LlmCredentialUnreadableException;
import com.calvitra.llmconfig.model.LlmModality;
import com.calvitra.llmconfig.repository.LlmConnectionRepository;
import com.calvitra.llmconfig.repository.LlmFeatureAssignmentRepository;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.usage.ConnectionTestMeter;
import com.calvitra.systemaisettings.usage.ConnectionTestMeters;
import com.calvitra.systemaisettings.utils.AiTestFailureMessage;
import com.calvitra.systemaisettings.utils.LlmEndpointPolicy;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Manages named LLM connections: CRUD, effective-value validation, connection
 * testing, and provider credential handling.
 *
 * Validation runs against the connection as it would be stored, including the
 * credential the save would keep or replace.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class LlmConnectionService {

    /** The value {@code LlmConnection.last_test_status} holds after a passing test. */
    public static final String TEST_STATUS_SUCCESS = "SUCCESS";
    /**
     * Written with a failure message whenever a saved-connection test fails, including when the
     * stored key cannot be decrypted.
     */
    private static final String TEST_STATUS_FAILED = "FAILED";

    /**
     * Returned as the mask when the readable key has four characters or fewer, so a short key is
     * not shown in full.
     */
    private static final String MASK_PLACEHOLDER = "••••";

    /**
     * Stands in for the stored key when an edit keeps it, so validation sees that a
     * credential is present without the stored key being decrypted for it.
     */
    private static final String KEPT_CREDENTIAL_PLACEHOLDER = "kept";

    /**
     * Shown when an edit changes the provider type, endpoint or authentication method
     * without supplying a new key.
     */
    static final String KEY_REENTRY_REQUIRED = "Enter the API key again: the provider type,"
            + " endpoint or authentication method changed.";

    private final LlmConnectionRepository connectionRepository;
    /**
     * Consulted for feature assignments: they lock the modality, block deletion and fill the usage
     * fields of every response.
     */
    private final LlmFeatureAssignmentRepository assignmentRepository;
    /**
     * Also passed to the settings mapper, which holds no cipher of its own.
     */
    private final LlmCredentialCipher credentialCipher;
    private final LlmConnectionSettingsMapper settingsMapper;
    private final LlmConfigActivityRecorder activityRecorder;
    /**
     * Supplies the meter each test call runs with; saved tests pass the connection id, drafts pass
     * null.
     */
    private final ConnectionTestMeters connectionTestMeters;
    private final ImageConnectionTester imageConnectionTester;

    // ===== Queries =====

    public List<LlmConnectionResponse> listAll() {
        // Each row costs two assignment queries and up to two decryptions in toResponse, so the
        // cost grows with the number of connections.
        return connectionRepository.findAll().stream()
                .map(this::toResponse)
                .toList();
    }

    // ===== Create =====

    public LlmConnectionResponse create(LlmConnectionRequest request, String username) {
        // fromRequest trims the fields, turns blanks into null and throws IllegalArgumentException
        // for an unknown provider type, all before any repository call.
        LlmConnection connection = fromRequest(request);
        // A null exclude id makes every existing row count, since the new one has no id yet.
        requireUniqueName(connection.getName(), null);

        // A blank or whitespace-only key counts as none.
        String supplied = blankToNull(request.apiKey());
        boolean keyed = usesCredential(connection);
        // Validate before anything is encrypted or written, so rejected input never
        // leaves a trace in the database.
        validateEffective(connection, keyed ? supplied : null);

        // A keyed provider created without a key is saved with no key, if validate() above let it
        // through; a key sent for a keyless provider (Ollama, or Bedrock without TOKEN) is
        // dropped.
        if (keyed && supplied != null) {
            LlmCredentialCipher.Encoded encoded = credentialCipher.encrypt(supplied);
            connection.setApiKey(encoded.value());
            connection.setApiKeyEncrypted(encoded.encrypted());
        }

        // Only the created row carries the id, so the activity record and the response are built
        // from it rather than from the request.
        LlmConnection created = connectionRepository.create(connection, username);
        activityRecorder.providerAdded(username, created.getId(),
                LlmConfigActivityRecorder.ProviderDetails.of(created));
        return toResponse(created);
    }

    // ===== Update =====

    public LlmConnectionResponse update(long id, LlmConnectionRequest request, String username) {
        // The request yields a fresh row with no id or key; those come from previous and the
        // credential resolution below.
        LlmConnection connection = fromRequest(request);
        // Excluding this id lets a connection keep its own name; the name check runs before the
        // lookup, so a clash is reported even for an unknown id.
        requireUniqueName(connection.getName(), id);
        LlmConnection previous = requireConnection(id);
        // The modality may not change while any feature is assigned to the connection.
        requireTypeUnchangedWhileAssigned(previous, connection);

        // Throws IllegalArgumentException with KEY_REENTRY_REQUIRED when the target changed and no
        // new key came, before anything is validated or written.
        ResolvedCredential credential = resolveCredential(
                previous, connection, blankToNull(request.apiKey()));

        // The key is judged as the save below would store it, not as the form sent it.
        validateEffective(connection, credential.plainForValidation());

        // Value and flag come from the resolution, so a kept key is written back exactly as
        // stored, encrypted or not.
        connection.setApiKey(credential.storedValue());
        connection.setApiKeyEncrypted(credential.encrypted());

        // A changed credential or a different target, modality, model or region counts as
        // a change of identity for the repository.
        boolean identityChanged = credential.change() != CredentialChange.UNCHANGED
                || !sameConfiguration(previous, connection);

        // The returned row, not the request, is what the activity record and the response show.
        LlmConnection updated = connectionRepository.update(previous, connection, identityChanged, username);
        // The last argument tells the activity record whether the key itself changed, apart from
        // any other field.
        activityRecorder.providerChanged(username, id,
                LlmConfigActivityRecorder.ProviderDetails.of(previous),
                LlmConfigActivityRecorder.ProviderDetails.of(updated),
                credential.change() != CredentialChange.UNCHANGED);
        return toResponse(updated);
    }

    /**
     * Rejects a change of modality while the connection still has feature assignments.
     */
    private void requireTypeUnchangedWhileAssigned(LlmConnection previous, LlmConnection next) {
        // With the same modality nothing is locked, so the assignment count is only read when the
        // type actually changes.
        if (sameModality(previous, next)) {
            return;
        }
        if (assignmentRepository.countByConnection(previous.getId()) > 0) {
            throw new LlmConnectionTypeLockedException();
        }
    }

    /**
     * Compared after LlmModality.fromStored maps each stored value, not as raw strings.
     */
    private static boolean sameModality(LlmConnection previous, LlmConnection next) {
        return LlmModality.fromStored(previous.getModality())
                == LlmModality.fromStored(next.getModality());
    }

    /** The value to store for the credential, and the plaintext to validate against. */
    private record ResolvedCredential(String storedValue, boolean encrypted, String plainForValidation, CredentialChange change) {

        /**
         * Overridden so printing or logging the record shows only the change kind, never the
         * stored value or the plaintext.
         */
        @Override
        public String toString() {
            return "ResolvedCredential[change=" + change + "]";
        }
    }

    /**
     * UNCHANGED also covers having no key before and none after; CLEARED is used only when a
     * keyless provider replaces one that held a key.
     */
    private enum CredentialChange {
        UNCHANGED,
        REPLACED,
        CLEARED
    }

    /**
     * Decides what the key on the connection becomes: a newly supplied key, the kept
     * stored key, or none at all.
     */
    private ResolvedCredential resolveCredential(LlmConnection previous, LlmConnection next,
            String supplied) {
        // Checked on the raw column, so an unreadable stored key still counts as held.
        boolean previouslyHeldKey = previous.getApiKey() != null;

        // A provider that needs no key keeps none.
        if (!usesCredential(next)) {
            // The key is cleared whatever was supplied.
            return new ResolvedCredential(null, false, null,
                    previouslyHeldKey ? CredentialChange.CLEARED : CredentialChange.UNCHANGED);
        }

        // An unreadable stored key reads as null in the comparison below, so any supplied key then
        // counts as REPLACED.
        if (supplied != null) {
            // The supplied key equals the stored one and the target is the same: keep the
            // stored value as it is instead of encrypting it again.
            CredentialChange change =
                    supplied.equals(readableKeyOrNull(previous)) ? CredentialChange.UNCHANGED : CredentialChange.REPLACED;
            // Example: the same key resent after only the model changed keeps the stored value and
            // flag; the same key resent with a new endpoint falls through and is encrypted again
            // as REPLACED.
            if (change == CredentialChange.UNCHANGED && !credentialTargetChanged(previous, next)) {
                return new ResolvedCredential(
                        previous.getApiKey(), Boolean.TRUE.equals(previous.getApiKeyEncrypted()),
                        supplied, change);
            }
            LlmCredentialCipher.Encoded encoded = credentialCipher.encrypt(supplied);
            return new ResolvedCredential(encoded.value(), encoded.encrypted(), supplied, CredentialChange.REPLACED);
        }

        // Without a new key the stored one is kept, but only while the target is unchanged.
        if (credentialTargetChanged(previous, next)) {
            // Nothing has been written yet, so this rejection leaves the row as it was.
            throw new IllegalArgumentException(KEY_REENTRY_REQUIRED);
        }

        // Keyed provider, no key before and none supplied: it stays keyless, and validate() sees a
        // null credential.
        if (!previouslyHeldKey) {
            return new ResolvedCredential(null, false, null, CredentialChange.UNCHANGED);
        }
        // The placeholder lets validation see a credential without decrypting, so even an
        // unreadable stored key is kept as it is.
        return new ResolvedCredential(
                previous.getApiKey(), Boolean.TRUE.equals(previous.getApiKeyEncrypted()),
                KEPT_CREDENTIAL_PLACEHOLDER, CredentialChange.UNCHANGED);
    }

    /**
     * Whether the provider type, endpoint (ignoring trailing slashes) or, for Bedrock,
     * the authentication method differs between the two connections.
     */
    private static boolean credentialTargetChanged(LlmConnection previous, LlmConnection next) {
        return !Objects.equals(previous.getFramework(), next.getFramework())
                || !Objects.equals(normaliseEndpoint(previous.getEndpoint()), normaliseEndpoint(next.getEndpoint()))
                || !Objects.equals(authMethodOf(previous), authMethodOf(next));
    }

    /**
     * Whether the connection still has the same target, modality, model and region.
     */
    private static boolean sameConfiguration(LlmConnection previous, LlmConnection next) {
        // Feeds only the identity flag in update; the credential part of that flag is decided
        // separately.
        return !credentialTargetChanged(previous, next)
                && sameModality(previous, next)
                && Objects.equals(previous.getModel(), next.getModel())
                && Objects.equals(previous.getRegion(), next.getRegion());
    }

    private static String normaliseEndpoint(String endpoint) {
        String trimmed = blankToNull(endpoint);
        // Only trailing slashes are stripped, so case or other path differences still count as a
        // change; a blank endpoint equals a missing one.
        return trimmed == null ? null : trimmed.replaceAll("/+$", "");
    }

    /**
     * For other frameworks this yields null, so a stray auth method there never forces key
     * re-entry.
     */
    private static String authMethodOf(LlmConnection connection) {
        // Only Bedrock distinguishes authentication methods.
        return AiFramework.BEDROCK.name().equals(connection.getFramework())
                ? connection.getAuthMethod() : null;
    }

    /** Whether the connection's provider authenticates with an API key. */
    private boolean usesCredential(LlmConnection connection) {
        // valueOf throws for a name that is not an AiFramework constant; rows built by fromRequest
        // always hold a constant name.
        return LlmConnectionSettingsMapper.usesCredential(
                AiFramework.valueOf(connection.getFramework()), connection.getAuthMethod());
    }

    /**
     * Validates the settings the connection will store: the shared endpoint-acceptability
     * guard plus the provider's own rules.
     */
    private void validateEffective(LlmConnection connection, String plainCredential) {
        // The endpoint guard runs first, so an unacceptable endpoint is reported before any
        // provider rule.
        LlmEndpointPolicy.requireAcceptable(connection.getEndpoint());
        // The settings are built only to call validate() and are then discarded.
        settingsMapper.withCredential(connection, plainCredential).validate();
    }

    private void requireUniqueName(String name, Long excludeId) {
        // The name arrives already trimmed by fromRequest; how names compare is up to the
        // repository.
        if (connectionRepository.existsByName(name, excludeId)) {
            throw new LlmConnectionNameInUseException(name);
        }
    }

    // ===== Delete =====

    public void delete(long id, String username) {
        // An unknown id throws not-found before the usage count is read.
        LlmConnection existing = requireConnection(id);
        long usedBy = assignmentRepository.countByConnection(id);
        // Deletion is refused while any feature still uses the connection; the exception carries
        // the count.
        if (usedBy > 0) {
            throw new LlmConnectionInUseException(id, usedBy);
        }
        connectionRepository.delete(id);
        // The name comes from the row read before deletion.
        activityRecorder.providerRemoved(username, id, existing.getName());
    }

    // ===== Test =====

    /**
     * Runs a real provider call using the saved settings and records the result, unless
     * the connection changed in the meantime.
     */
    public LlmConnectionResponse testConnection(long id) {
        // This row is the one recordTestResultIfUnchanged compares against, so a result does not
        // overwrite an edit made while the test ran.
        LlmConnection connection = requireConnection(id);
        try {
            // Inside the try so a rejected stored endpoint is recorded as a failed test instead of
            // being thrown to the caller.
            LlmEndpointPolicy.requireAcceptable(connection.getEndpoint());
            // Decrypts the stored key; an unreadable key throws LlmCredentialUnreadableException,
            // handled below.
            AiSettings settings = settingsMapper.toAiSettings(connection, credentialCipher);
            runTest(settings, connection, connectionTestMeters.forSignedInAdmin(connection.getId()));
            connectionRepository.recordTestResultIfUnchanged(connection, TEST_STATUS_SUCCESS, null);
        } catch (LlmCredentialUnreadableException ex) {
            // Stored without redaction: with the key unreadable there is no plaintext to redact
            // against.
            connectionRepository.recordTestResultIfUnchanged(connection, TEST_STATUS_FAILED, ex.getMessage());
        } catch (ResponseStatusException ex) {
            recordFailure(connection, ex.getReason(), ex);
        } catch (Exception ex) {
            // Other errors get a provider-specific description from AiTestFailureMessage, which
            // recordFailure then redacts.
            recordFailure(connection,
                    AiTestFailureMessage.describe(AiFramework.valueOf(connection.getFramework()), ex), ex);
        }
        // Re-read so the response shows the recorded status, or the newer row if it changed
        // meanwhile.
        return toResponse(requireConnection(id));
    }

    private void runTest(AiSettings settings, LlmConnection connection, ConnectionTestMeter meter) {
        // Image connections go to the image tester; every other modality uses the settings' own
        // test.
        if (LlmModality.fromStored(connection.getModality()) == LlmModality.IMAGE) {
            imageConnectionTester.test(settings, meter);
            return;
        }
        settings.testSettings(meter);
    }

    /**
     * Tests a connection before saving (create) or against a form change on an existing
     * connection (edit). Never persists anything; {@code existingConnectionId} lets the
     * test fall back to the already-saved key when the submission carries none.
     */
    public LlmConnectionTestResult testDraft(LlmConnectionRequest request, Long existingConnectionId) {
        LlmConnection draft = fromRequest(request);
        // The plaintext key must never leave this method; every failure below is redacted
        // against it before it can reach the client.
        String resolvedApiKey = resolveDraftApiKey(draft, blankToNull(request.apiKey()), existingConnectionId);
        AiFramework framework = AiFramework.valueOf(draft.getFramework());
        try {
            LlmEndpointPolicy.requireAcceptable(draft.getEndpoint());
            AiSettings settings = settingsMapper.withCredential(draft, resolvedApiKey);
            // Null connection id for the meter, since a draft has none.
            runTest(settings, draft, connectionTestMeters.forSignedInAdmin(null));
            return new LlmConnectionTestResult(true, null);
        } catch (ResponseStatusException ex) {
            return new LlmConnectionTestResult(false, AiTestFailureMessage.redact(ex.getReason(), resolvedApiKey));
        } catch (Exception ex) {
            // IllegalArgumentException messages, such as validation errors, are shown as they are;
            // other errors are described per provider. Both are redacted.
            String message = ex instanceof IllegalArgumentException
                    ? ex.getMessage() : AiTestFailureMessage.describe(framework, ex);
            return new LlmConnectionTestResult(false, AiTestFailureMessage.redact(message, resolvedApiKey));
        }
    }

    /**
     * Picks the credential a draft test runs with: the submitted key if there is one,
     * otherwise the saved key of the existing connection.
     */
    private String resolveDraftApiKey(LlmConnection draft, String supplied, Long existingConnectionId) {
        // Keyless providers test with no credential, even if one was typed.
        if (!usesCredential(draft)) {
            return null;
        }
        if (supplied != null) {
            return supplied;
        }
        // The saved key is only used while the draft still targets the same provider type,
        // endpoint and authentication method.
        if (existingConnectionId == null) {
            return null;
        }
        // Example: an edit that only changes the model reuses the saved key; one that changes the
        // endpoint path tests with none. An unknown id or an unreadable key also gives null.
        return connectionRepository.findById(existingConnectionId)
                .filter(existing -> !credentialTargetChanged(existing, draft))
                .map(this::readableKeyOrNull)
                .orElse(null);
    }

    /** Persists a redacted failure — the message must never contain the API key. */
    private void recordFailure(LlmConnection connection, String message, Exception cause) {
        // Null when the stored key cannot be read, leaving the redaction no key to match.
        String credential = readableKeyOrNull(connection);
        String safeMessage = AiTestFailureMessage.redact(message, credential);
        // Logs the raw cause message, redacted the same way; String.valueOf turns a null message
        // into the text "null".
        log.warn("LLM connection test failed for connection {}: {}", connection.getId(),
                AiTestFailureMessage.redact(String.valueOf(cause.getMessage()), credential));
        connectionRepository.recordTestResultIfUnchanged(connection, TEST_STATUS_FAILED, safeMessage);
    }

    /**
     * Turns a decryption failure into null, which callers treat as no usable key.
     */
    private String readableKeyOrNull(LlmConnection connection) {
        try {
            return credentialCipher.decrypt(connection.getApiKey(),
                    Boolean.TRUE.equals(connection.getApiKeyEncrypted()));
        } catch (LlmCredentialUnreadableException ex) {
            return null;
        }
    }

    // ===== Resolution =====

    /**
     * Whether the connection's stored API key can currently be decrypted.
     */
    public boolean isCredentialReadable(LlmConnection connection) {
        if (connection.getApiKey() == null) {
            return true; // nothing stored, so nothing to lose
        }
        try {
            // The plaintext is discarded; only whether decryption throws matters.
            credentialCipher.decrypt(connection.getApiKey(),
                    Boolean.TRUE.equals(connection.getApiKeyEncrypted()));
            return true;
        } catch (LlmCredentialUnreadableException ex) {
            return false;
        }
    }

    /** Connection row -> the resolved effective {@link AiSettings}. */
    public SystemAiSettingsResolvedDto resolveSettings(LlmConnection connection) {
        SystemAiSettingsResolvedDto dto = new SystemAiSettingsResolvedDto();
        dto.setLlmConnectionId(connection.getId());
        dto.setFramework(AiFramework.valueOf(connection.getFramework()));
        // Decrypts the stored key, so an unreadable key throws LlmCredentialUnreadableException
        // out of this method.
        dto.setSettings(settingsMapper.toAiSettings(connection, credentialCipher));
        return dto;
    }

    // ===== Lookups =====

    public Optional<LlmConnection> findConnection(long id) {
        return connectionRepository.findById(id);
    }

    /**
     * Gives update, delete and both saved-row paths the same not-found error.
     */
    public LlmConnection requireConnection(long id) {
        return connectionRepository.findById(id).orElseThrow(() -> new LlmConnectionNotFoundException(id));
    }

    // ===== Mapping =====

    private LlmConnection fromRequest(LlmConnectionRequest request) {
        LlmConnection connection = new LlmConnection();
        // Trimmed here, so the uniqueness check works on the trimmed name.
        connection.setName(request.name().trim());
        // Stored as the enum constant's name, which the later AiFramework.valueOf calls rely on.
        connection.setFramework(frameworkOf(request.framework()).name());
        connection.setEndpoint(blankToNull(request.endpoint()));
        connection.setModel(blankToNull(request.model()));
        connection.setRegion(blankToNull(request.region()));
        connection.setAuthMethod(blankToNull(request.authMethod()));
        connection.setModality(LlmModality.fromRequest(request.modality()).name());
        return connection;
    }

    private static AiFramework frameworkOf(String framework) {
        try {
            // The input is trimmed but its case is kept, so it must match a constant name exactly.
            return AiFramework.valueOf(framework.trim());
        } catch (IllegalArgumentException ex) {
            // Carries the raw input; IllegalArgumentException messages reach draft-test results
            // directly.
            throw new IllegalArgumentException("Unknown provider type: " + framework);
        }
    }

    private static String blankToNull(String value) {
        // Example: null or "   " give null; "  key " gives "key".
        return value == null || value.isBlank() ? null : value.trim();
    }

    private LlmConnectionResponse toResponse(LlmConnection connection) {
        long usedBy = assignmentRepository.countByConnection(connection.getId());
        List<String> usedByFeatures = assignmentRepository.findFeaturesByConnection(connection.getId());
        // Reflects the column only; whether the key can be read is reported separately.
        boolean hasApiKey = connection.getApiKey() != null;
        boolean readable = isCredentialReadable(connection);
        // An unreadable key gives a null mask and sets the unreadable flag; the encrypted flag is
        // true only when a key exists.
        return new LlmConnectionResponse(
                connection.getId(),
                connection.getName(),
                connection.getFramework(),
                connection.getEndpoint(),
                connection.getModel(),
                connection.getRegion(),
                connection.getAuthMethod(),
                readable ? maskApiKey(connection) : null,
                hasApiKey,
                usedBy,
                usedByFeatures,
                connection.getLastTestStatus(),
                // Redacted again at the boundary, since the stored message is shown as is.
                AiTestFailureMessage.redact(connection.getLastTestMessage(), null),
                connection.getLastTestedAt(),
                connection.getUpdatedBy(),
                connection.getUpdatedAt(),
                false,
                hasApiKey && Boolean.TRUE.equals(connection.getApiKeyEncrypted()),
                !readable,
                LlmModality.fromStored(connection.getModality()).name());
    }

    /** Last four characters of the credential, or a fixed placeholder when shorter. */
    private String maskApiKey(LlmConnection connection) {
        // Example: a readable nine-character key shows its last four characters; a key of four or
        // fewer shows the placeholder; none or unreadable gives null.
        String decrypted = readableKeyOrNull(connection);
        if (decrypted == null || decrypted.isBlank()) {
            return null;
        }
        if (decrypted.length() <= 4) {
            return MASK_PLACEHOLDER;
        }
        return decrypted.substring(decrypted.length() - 4);
    }
}
