/*
 * Reads and writes AI framework settings rows keyed by workspace and feature, each holding a
 * framework name, an enabled flag, an encrypted JSONB settings blob and RAG columns.
 * Whole-settings writes go through saveOrUpdate: it serializes and encrypts first, disables the
 * other enabled rows of the target feature scope, and then updates or inserts the row. Narrower
 * writers change only the settings JSON, the RAG decisions or the enabled flag. Reads pick the
 * newest enabled row of a scope and pass it through toResolvedDto, which decrypts credentials and
 * deserializes the settings per framework. Callers coordinating a workspace switch take
 * lockWorkspaceSwitch inside their transaction, and updateSettingsIfUnchanged supports
 * compare-and-set writes.
 */
package com.calvitra.systemaisettings.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.documentstore.db.tables.SystemAiSettings;
import com.calvitra.documentstore.db.tables.records.SystemAiSettingsRecord;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.factory.SettingsDeserializationFactory;
import com.calvitra.systemaisettings.service.SystemAiSettingsCredentialCodec;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.impl.DSL;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Repository;
import org.springframework.web.server.ResponseStatusException;

/**
 * Repository for AI framework settings: workspace-wide rows (feature NULL) and feature-scoped
 * assignments (feature text). Settings have two scope dimensions, each passed explicitly by
 * callers: workspace (NULL = global) and feature (NULL = workspace-wide entry; set = a
 * per-feature assignment). "Scope" below means the full (workspace, feature) pair.
 * This repository includes methods such as findAll,
 * findEnabledResolved, and updateSettings.
 *
 */
@Repository
@RequiredArgsConstructor
public class SystemAiSettingsRepository {

        /**
         * JSON property dropped from the serialized RAG settings when no sharing choice has been
         * recorded.
         */
        private static final String SHARING_ENABLED_FIELD = "sharingEnabled";

        private final DSLContext dslContext;
        private final ObjectMapper objectMapper;
        /**
         * Encrypts credentials inside the settings JSON before storage and decrypts them when rows
         * are resolved, reporting when a stored credential cannot be read.
         */
        private final SystemAiSettingsCredentialCodec credentialCodec;

        /**
         * Scope predicate selecting one feature scope: NULL compares as {@code IS NULL}
         * (workspace-wide), a name as an exact match.
         */
        private static Condition forFeature(String feature) {
                // The split is needed because a plain SQL equality against NULL matches no row, so
                // workspace-wide entries would never be found.
                return feature == null
                                ? SystemAiSettings.SYSTEM_AI_SETTINGS.FEATURE.isNull()
                                : SystemAiSettings.SYSTEM_AI_SETTINGS.FEATURE.eq(feature);
        }

        /**
         * Find the currently enabled, server-scoped AI settings (where workspace_id IS NULL)
         * for the workspace-wide feature scope in their resolved (domain) form. Returns
         * Optional.empty() when no enabled server-scoped settings are configured.
         */
    public Optional<SystemAiSettingsResolvedDto> findEnabledResolved() {
        // The cast selects the String overload; a bare null would be ambiguous with the Integer
        // overload and would not compile.
        return findEnabledResolved((String) null);
    }

    /**
     * Find the most recently updated enabled server-scoped (workspace_id IS NULL) settings for
     * the exact feature scope, in resolved (domain) form. The {@code null} feature selects the
     * workspace-wide entry. Returns empty when no enabled entry exists.
     */
    public Optional<SystemAiSettingsResolvedDto> findEnabledResolved(String feature) {
        // Only the newest enabled row counts, and the feature predicate is exact, so a named
        // feature never falls back to the workspace-wide row. A row found here is resolved with
        // connection validation.
        SystemAiSettingsDto base = dslContext.selectFrom(SystemAiSettings.SYSTEM_AI_SETTINGS)
                .where(SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED.eq(true)
                        .and(SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID.isNull())
                        .and(forFeature(feature)))
                .orderBy(SystemAiSettings.SYSTEM_AI_SETTINGS.UPDATED_AT.desc())
                .limit(1)
                .fetchOneInto(SystemAiSettingsDto.class);

        if (base == null) {
            return Optional.empty();
        }

        return Optional.of(toResolvedDto(base));
    }

    /**
     * Find the enabled workspace-wide AI settings for a workspace, in resolved (domain) form. Only
     * configuration that belongs to this workspace (workspace_id = the given id) and is enabled
     * qualifies — there is no global fallback, so a workspace with no config resolves to empty.
     * The most recently updated enabled row wins.
     */
    public Optional<SystemAiSettingsResolvedDto> findEnabledResolved(Integer workspaceId) {
        // Deserialization validates the connection unless the stored credential cannot be
        // decrypted, in which case toResolvedDto uses the unvalidated form.
        return findEnabledWorkspaceRow(workspaceId)
                .map(this::toResolvedDto);
    }

    /**
     * Same row as {@link #findEnabledResolved(Integer)}, with settings deserialized without
     * connection validation.
     */
    public Optional<SystemAiSettingsResolvedDto> findEnabledDecisionRow(Integer workspaceId) {
        return findEnabledWorkspaceRow(workspaceId)
                .map(base -> toResolvedDto(base, false));
    }

    /**
     * Shared by both workspace lookups so they always select the same row: enabled, owned by the
     * workspace, workspace-wide, newest updated_at first.
     */
    private Optional<SystemAiSettingsDto> findEnabledWorkspaceRow(Integer workspaceId) {
        return Optional.ofNullable(dslContext.selectFrom(SystemAiSettings.SYSTEM_AI_SETTINGS)
                .where(SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED.eq(true)
                        .and(SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID.eq(workspaceId))
                        .and(forFeature(null)))
                .orderBy(SystemAiSettings.SYSTEM_AI_SETTINGS.UPDATED_AT.desc())
                .limit(1)
                .fetchOneInto(SystemAiSettingsDto.class));
    }

        /**
         * Find the most recently updated enabled server-scoped (workspace_id IS NULL), workspace-wide
         * AI settings row. Id breaks timestamp ties.
         */
        public Optional<SystemAiSettingsDto> findLatestEnabledGlobal() {
                // Ordering by id after updated_at makes the choice deterministic: two rows both
                // updated at 10:00 with ids 4 and 9 resolve to 9.
                return dslContext.selectFrom(SystemAiSettings.SYSTEM_AI_SETTINGS)
                                .where(SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID.isNull())
                                .and(SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED.eq(true))
                                .and(forFeature(null))
                                .orderBy(SystemAiSettings.SYSTEM_AI_SETTINGS.UPDATED_AT.desc(),
                                                SystemAiSettings.SYSTEM_AI_SETTINGS.ID.desc())
                                .limit(1)
                                .fetchOptionalInto(SystemAiSettingsDto.class);
        }

        /**
         * Find all AI settings
         */
        public List<SystemAiSettingsDto> findAll() {
                // Returns every row of every workspace, feature and enabled state, with settings
                // as stored, without passing through the credential codec.
                return dslContext.selectFrom(SystemAiSettings.SYSTEM_AI_SETTINGS)
                                .fetchInto(SystemAiSettingsDto.class);
        }

    /**
     * Update settings for the given id by replacing the SETTINGS field with the provided merged JSON.
     * The caller is responsible for performing a proper partial/deep merge.
     */
    public void updateSettings(Long id, JsonNode settings) {
        // No scope or enabled filter is applied: any row with this id is overwritten, and an
        // unknown id changes nothing without error.
        dslContext.update(SystemAiSettings.SYSTEM_AI_SETTINGS)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.SETTINGS, JSONB.valueOf(settings.toString()))
                .where(SystemAiSettings.SYSTEM_AI_SETTINGS.ID.eq(id))
                .execute();
    }

    /**
     * Replaces SETTINGS only while the row still contains the expected JSONB, returning the number
     * of rows updated (0 when another writer changed the row in the meantime).
     */
    public int updateSettingsIfUnchanged(Long id, JsonNode expected, JsonNode settings) {
        // Compare-and-set: a caller reads the row, merges its change, then writes with the JSON it
        // read as expected. A result of 0 leaves the row exactly as the other writer left it.
        return dslContext.update(SystemAiSettings.SYSTEM_AI_SETTINGS)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.SETTINGS, JSONB.valueOf(settings.toString()))
                .where(SystemAiSettings.SYSTEM_AI_SETTINGS.ID.eq(id))
                .and(SystemAiSettings.SYSTEM_AI_SETTINGS.SETTINGS.eq(JSONB.valueOf(expected.toString())))
                .execute();
    }

        /**
         * Exact (workspace, feature) match, with NULL on either side meaning IS NULL. For example,
         * inScope(7, null) selects workspace 7's workspace-wide rows, and inScope(null, null)
         * selects the server-scoped workspace-wide ones.
         */
        private static Condition inScope(Integer workspaceId, String feature) {
                Condition workspace = workspaceId == null
                                ? SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID.isNull()
                                : SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID.eq(workspaceId);
                return workspace.and(forFeature(feature));
        }

        /**
         * Remove enabled settings from the specified scope.
         *
         * @param id          the ID of the settings to remove
         * @param workspaceId the exact workspace scope (NULL = global)
         * @param feature     the exact feature scope (NULL = workspace-wide)
         */
        public void removeSettings(Long id, Integer workspaceId, String feature) {
                // All three conditions must hold, so a disabled row or an id from another scope is
                // left in place, and nothing signals that no row was deleted.
                dslContext.deleteFrom(SystemAiSettings.SYSTEM_AI_SETTINGS)
                                .where(SystemAiSettings.SYSTEM_AI_SETTINGS.ID.eq(id))
                                .and(SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED.eq(true))
                                .and(inScope(workspaceId, feature))
                                .execute();
        }

        /**
         * Disable the currently-enabled settings rows matching the exact scope and return the number
         * changed. The enabled predicate makes concurrent deactivate/purge attempts converge.
         */
        public int disableSettings(Long id, Integer workspaceId, String updatedBy) {
                // The feature is fixed to NULL, so only workspace-wide rows qualify. Once one
                // caller has flipped the row, a concurrent second call matches nothing and returns
                // 0, so the count shows whether this call made the change.
                return dslContext.update(SystemAiSettings.SYSTEM_AI_SETTINGS)
                                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED, false)
                                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.UPDATED_AT, LocalDateTime.now())
                                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.UPDATED_BY, updatedBy)
                                .where(SystemAiSettings.SYSTEM_AI_SETTINGS.ID.eq(id))
                                .and(SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED.eq(true))
                                .and(inScope(workspaceId, null))
                                .execute();
        }

        /** Transaction-scoped advisory lock on one workspace's settings switch. */
        public void lockWorkspaceSwitch(int workspaceId) {
                // The two-key form pairs a constant hash with the workspace id. Switches in
                // different workspaces don't block each other, while two switches in one workspace
                // queue until the first transaction ends.
                dslContext.execute("SELECT pg_advisory_xact_lock(hashtext('system_ai_settings_switch'), ?)",
                                workspaceId);
        }

        /**
         * Check whether the specified scope has any enabled AI settings.
         *
         * @param workspaceId the exact workspace scope (NULL = global)
         * @return true if enabled settings exist for that scope
         */
        public boolean hasEnabledSettings(Integer workspaceId) {
                // Only workspace-wide rows count; an enabled feature-scoped row does not make this
                // true.
                return dslContext.fetchExists(SystemAiSettings.SYSTEM_AI_SETTINGS,
                                SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED.eq(true)
                                                .and(inScope(workspaceId, null)));
        }

    /**
     * Save the RAG decisions directly on the given row. The scope condition restricts the update
     * to the server-scoped, workspace-wide rows.
     */
    public void saveDecisions(long id, boolean ragEnabled, RagSettings ragSettings, String updatedBy) {
        // Only the RAG columns and audit fields change; settings, framework and the enabled flag
        // are untouched. An id outside the server-scoped workspace-wide scope matches no row, and
        // the call returns without error.
        dslContext.update(SystemAiSettings.SYSTEM_AI_SETTINGS)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.RAG_ENABLED, ragEnabled)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.RAG_SETTINGS, serializeRagSettings(ragSettings))
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.UPDATED_AT, LocalDateTime.now())
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.UPDATED_BY, updatedBy)
                .where(SystemAiSettings.SYSTEM_AI_SETTINGS.ID.eq(id))
                .and(inScope(null, null))
                .execute();
    }

        /**
         * Return this scope's newest configuration, regardless of enabled state.
         */
        public Optional<SystemAiSettingsDto> findLatest(Integer workspaceId) {
                // Disabled rows count too, and a tie on updated_at goes to the larger id. Empty
                // only when the scope has no row at all.
                return dslContext.selectFrom(SystemAiSettings.SYSTEM_AI_SETTINGS)
                                .where(inScope(workspaceId, null))
                                .orderBy(SystemAiSettings.SYSTEM_AI_SETTINGS.UPDATED_AT.desc(),
                                                SystemAiSettings.SYSTEM_AI_SETTINGS.ID.desc())
                                .limit(1)
                                .fetchOptionalInto(SystemAiSettingsDto.class);
        }

        /**
         * Save or update AI settings for server level.
         */
        public long saveOrUpdate(SystemAiSettingsDto aiSettings, String updatedBy) {
                // Delegates with workspace NULL, so disableAllEnabledEntries clears only the
                // enabled server-scoped workspace-wide entries.
                return saveOrUpdate(aiSettings, updatedBy, null);
        }

    public long saveOrUpdate(SystemAiSettingsDto aiSettings, String updatedBy, Integer workspaceId) {
        // Targets the workspace-wide entry (feature NULL) of the given workspace.
        return saveOrUpdate(aiSettings, updatedBy, workspaceId, null);
    }

    /**
     * Save or update AI settings for one exact scope. An id belonging to another scope is rejected
     * with CONFLICT; an id matching no row is inserted as a new record.
     */
    public long saveOrUpdate(SystemAiSettingsDto aiSettings, String updatedBy, Integer workspaceId, String feature) {
        // Both JSON values are built before any write, so a serialization failure (BAD_REQUEST) or
        // an exception from the credential codec aborts before other entries are disabled.
        LocalDateTime now = LocalDateTime.now();
        JSONB aiSettingsJsonb = serializeSettingsJson(aiSettings);
        JSONB ragSettingsJsonB = serializeRagSettings(aiSettings);

        Long id = aiSettings.getId();
        // Worked case with workspace 7, feature NULL and id 12. If row 12 is workspace 7's
        // workspace-wide row, it is updated and 12 is returned. If row 12 belongs to workspace 9
        // or to a feature, the call fails with CONFLICT. If no row 12 exists, a new row is
        // inserted and its generated id, not 12, is returned.
        if (id != null) {
            // Scope-checked first: an id from another workspace/feature must fail instead of moving rows.
            SystemAiSettingsRecord existing = dslContext.selectFrom(SystemAiSettings.SYSTEM_AI_SETTINGS)
                    .where(SystemAiSettings.SYSTEM_AI_SETTINGS.ID.eq(id))
                    .and(inScope(workspaceId, feature))
                    .fetchOne();
            if (existing == null &&
                    dslContext.fetchExists(SystemAiSettings.SYSTEM_AI_SETTINGS,
                            SystemAiSettings.SYSTEM_AI_SETTINGS.ID.eq(id))) {
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "These settings belong to another workspace or feature and cannot be saved here.");
            }
            // Disable other enabled entries of this exact scope (server rows only when workspaceId is null)
            disableAllEnabledEntries(workspaceId, feature);
            if (existing != null) {
                // FEATURE and WORKSPACE_ID are written with the values the scope check just
                // matched, so the row never changes scope.
                dslContext.update(SystemAiSettings.SYSTEM_AI_SETTINGS)
                        .set(SystemAiSettings.SYSTEM_AI_SETTINGS.FEATURE, feature)
                        .set(SystemAiSettings.SYSTEM_AI_SETTINGS.FRAMEWORK, aiSettings.getFramework().name())
                        .set(SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED, aiSettings.isEnabled())
                        .set(SystemAiSettings.SYSTEM_AI_SETTINGS.SETTINGS, aiSettingsJsonb)
                        .set(SystemAiSettings.SYSTEM_AI_SETTINGS.STREAMING, aiSettings.isStreaming())
                        .set(SystemAiSettings.SYSTEM_AI_SETTINGS.RAG_ENABLED, aiSettings.isRagEnabled())
                        .set(SystemAiSettings.SYSTEM_AI_SETTINGS.RAG_SETTINGS, ragSettingsJsonB)
                        .set(SystemAiSettings.SYSTEM_AI_SETTINGS.UPDATED_AT, now)
                        .set(SystemAiSettings.SYSTEM_AI_SETTINGS.UPDATED_BY, updatedBy)
                        .set(SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID, workspaceId)
                        .where(SystemAiSettings.SYSTEM_AI_SETTINGS.ID.eq(id))
                        .execute();
                return id;
            }
            // An id that matched no row is inserted as a new record.
            return insertNewRecord(aiSettings, aiSettingsJsonb, ragSettingsJsonB, now, updatedBy, workspaceId, feature);
        }

        // Without an id the settings always become a new row, after the scope's enabled entries
        // are cleared.
        disableAllEnabledEntries(workspaceId, feature);

        return insertNewRecord(aiSettings, aiSettingsJsonb, ragSettingsJsonB, now, updatedBy, workspaceId, feature);
    }

    /**
     * Serialize the RAG decisions for column writes; {@code null} becomes '{}'.
     */
    private JSONB serializeRagSettings(SystemAiSettingsDto aiSettings) {
        return serializeRagSettings(aiSettings.getRagSettings());
    }

    private JSONB serializeRagSettings(RagSettings ragSettings) {
        // A null RagSettings is stored as an empty JSON object rather than SQL NULL.
        if (ragSettings == null) {
            return JSONB.valueOf("{}");
        }
        try {
            // An unrecorded sharing choice is omitted rather than stored.
            ObjectNode ragJson = objectMapper.valueToTree(ragSettings);
            if (!ragSettings.isSharingChoiceRecorded()) {
                ragJson.remove(SHARING_ENABLED_FIELD);
            }
            return JSONB.valueOf(objectMapper.writeValueAsString(ragJson));
        } catch (JsonProcessingException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Failed to serialize RAG settings: invalid content");
        }
    }

    /**
     * Convert SystemAiSettingsDto to resolved domain form, deserializing the JSONB settings and
     * streaming / RAG fields.
     */
    private SystemAiSettingsResolvedDto toResolvedDto(SystemAiSettingsDto base) {
        return toResolvedDto(base, true);
    }

    private SystemAiSettingsResolvedDto toResolvedDto(SystemAiSettingsDto base, boolean validateConnection) {
        SystemAiSettingsResolvedDto resolved = new SystemAiSettingsResolvedDto();
        resolved.setId(base.getId());
        resolved.setFramework(base.getFramework());
        resolved.setEnabled(base.isEnabled());

        // Decryption runs on every resolve. When the credential can't be read, the unvalidated
        // deserializer is used even if validation was requested, so validation is never attempted
        // on a credential that could not be decrypted.
        var readable = credentialCodec.decryptForReading(base.getFramework(), base.getSettings());
        resolved.setSettings(readable.credentialUnreadable() || !validateConnection
                ? SettingsDeserializationFactory.deserializeUnvalidated(base.getFramework(), readable.settings())
                : SettingsDeserializationFactory.deserialize(base.getFramework(), readable.settings()));

        resolved.setStreaming(base.isStreaming());
        resolved.setRagEnabled(base.isRagEnabled());
        // RAG settings are copied straight from the row, without going through
        // serializeRagSettings or the credential codec.
        resolved.setRagSettings(base.getRagSettings());
        resolved.setCreatedAt(base.getCreatedAt());
        resolved.setUpdatedAt(base.getUpdatedAt());
        resolved.setCreatedBy(base.getCreatedBy());
        resolved.setUpdatedBy(base.getUpdatedBy());

        return resolved;
    }


    /**
     * Serialize SystemAiSettingsDto settings to JSONB, encrypting credentials for storage
     */
    private JSONB serializeSettingsJson(SystemAiSettingsDto aiSettings) {
        // Null settings are stored as an empty object without calling the credential codec.
        if (aiSettings.getSettings() == null) {
            return JSONB.valueOf("{}");
        }
        JsonNode encryptedSettings = credentialCodec.encryptForStorage(aiSettings.getFramework(),
                aiSettings.getSettings());
        return JSONB.valueOf(encryptedSettings.toString());
    }

    private void disableAllEnabledEntries(Integer workspaceId, String feature) {
        // Only the enabled flag changes; updated_at and updated_by keep their values on the rows
        // being switched off. With workspaceId NULL only server-scoped rows (workspace_id IS NULL)
        // of the feature scope are cleared.
        dslContext.update(SystemAiSettings.SYSTEM_AI_SETTINGS)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED, false)
                .where(SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED.eq(true))
                .and(workspaceId != null
                        ? SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID.eq(workspaceId)
                        : SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID.isNull())
                .and(forFeature(feature))
                .execute();
    }

    private Long insertNewRecord(SystemAiSettingsDto aiSettings, JSONB aiSettingsJsonb, JSONB ragSettingsJsonb,
            LocalDateTime now, String updatedBy, Integer workspaceId, String feature) {
        // No id is set, so the database assigns one and RETURNING hands it back; requireNonNull
        // turns a missing returned row into a NullPointerException. Creator and updater are both
        // recorded as updatedBy, with one shared timestamp.
        return Objects.requireNonNull(dslContext.insertInto(SystemAiSettings.SYSTEM_AI_SETTINGS)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.FEATURE, feature)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.FRAMEWORK, aiSettings.getFramework().name())
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED, aiSettings.isEnabled())
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.SETTINGS, aiSettingsJsonb)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.STREAMING, aiSettings.isStreaming())
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.RAG_ENABLED, aiSettings.isRagEnabled())
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.RAG_SETTINGS, ragSettingsJsonb)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.CREATED_AT, now)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.UPDATED_AT, now)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.CREATED_BY, updatedBy)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.UPDATED_BY, updatedBy)
                .set(SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID, workspaceId)
                .returningResult(SystemAiSettings.SYSTEM_AI_SETTINGS.ID)
                .fetchOne())
                .value1();
    }

    /**
     * RAG endpoint of the active server-scoped settings, if any.
     */
    public Optional<String> getRagEndpoint() {
        return getRagEndpoint(null);
    }

    public Optional<String> getRagEndpoint(Integer workspaceId) {
        // Empty when there is no active row, when its RAG settings or endpoint are null, or when a
        // NullPointerException is thrown during the lookup.
        try {
            SystemAiSettingsDto activeSettings = getActiveSettings(workspaceId);

            return Optional.ofNullable(activeSettings)
                    .map(SystemAiSettingsDto::getRagSettings)
                    .map(RagSettings::getEndpoint);
        } catch (NullPointerException e) {
            return Optional.empty();
        }
    }

    /**
     * Retrieval snippet count of the active server-scoped settings, if any.
     */
    public Optional<Integer> getRetrievalSnippetCount() {
        return getRetrievalSnippetCount(null);
    }

    public Optional<Integer> getRetrievalSnippetCount(Integer workspaceId) {
        // Resolved the same way as getRagEndpoint, reading the snippet count instead of the
        // endpoint.
        try {
            SystemAiSettingsDto activeSettings = getActiveSettings(workspaceId);

            return Optional.ofNullable(activeSettings)
                    .map(SystemAiSettingsDto::getRagSettings)
                    .map(RagSettings::getRetrievalSnippetCount);
        } catch (NullPointerException e) {
            return Optional.empty();
        }
    }

    /**
     * An enabled workspace-wide row of the workspace scope (workspaceId set) or the server scope
     * (NULL, matched with {@code IS NULL}), or null if there is none.
     */
    private SystemAiSettingsDto getActiveSettings(Integer workspaceId) {
        // Two query shapes keep a NULL workspace matched as IS NULL. Only enabled workspace-wide
        // rows qualify, so feature-scoped rows are never returned here.
        return workspaceId == null
                ? dslContext.selectFrom(SystemAiSettings.SYSTEM_AI_SETTINGS)
                        .where(SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED.eq(true)
                                .and(SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID.isNull())
                                .and(forFeature(null)))
                        .limit(1)
                        .fetchOneInto(SystemAiSettingsDto.class)
                : dslContext.selectFrom(SystemAiSettings.SYSTEM_AI_SETTINGS)
                        .where(SystemAiSettings.SYSTEM_AI_SETTINGS.ENABLED.eq(true)
                                .and(SystemAiSettings.SYSTEM_AI_SETTINGS.WORKSPACE_ID.eq(workspaceId))
                                .and(forFeature(null)))
                        .limit(1)
                        .fetchOneInto(SystemAiSettingsDto.class);
    }
}
