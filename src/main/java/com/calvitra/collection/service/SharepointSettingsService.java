/*
 * The table and its columns are named through DSL.name strings, so a renamed column fails only
 * when a query runs. find reads the single row for a scope key. settings parses its JSON with the
 * injected ObjectMapper, and effectiveConfiguration applies deployment defaults on top. save
 * serialises the settings and upserts them keyed on the scope key.
 */
package com.calvitra.collection.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.collection.domain.EffectiveSharepointConfiguration;
import com.calvitra.collection.domain.SharepointPolicyScope;
import com.calvitra.collection.domain.SharepointSettings;
import com.calvitra.collection.exception.SharepointPolicyErrorCode;
import com.calvitra.collection.exception.SharepointPolicyException;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

/**
 * The SharePoint connection settings saved for a scope ({@code sharepoint_settings}: the scope key
 * and the settings JSON).
 */
@Service
@RequiredArgsConstructor
public class SharepointSettingsService {

	private static final Table<?> SHAREPOINT_SETTINGS = DSL.table(DSL.name("sharepoint_settings"));
	private static final Field<String> SCOPE_KEY = DSL.field(DSL.name("sharepoint_settings", "scope_key"), String.class);
	private static final Field<JSONB> SETTINGS = DSL.field(DSL.name("sharepoint_settings", "settings"), JSONB.class);
	private static final Field<Integer> WORKSPACE_ID = DSL.field(DSL.name("sharepoint_settings", "workspace_id"), Integer.class);
	private static final Field<OffsetDateTime> UPDATED_AT = DSL.field(DSL.name("sharepoint_settings", "updated_at"), OffsetDateTime.class);
	private static final Field<String> UPDATED_BY = DSL.field(DSL.name("sharepoint_settings", "updated_by"), String.class);

	private final DSLContext dslContext;
	private final SharepointPolicyScopeResolver scopeResolver;
	private final ObjectMapper objectMapper;

	/** One saved settings row. */
	@Value
	public static class StoredSharepointSettings {
		String scopeKey;
		/**
		 * Raw, unparsed JSON, which may be null.
		 */
		JSONB settings;
	}

	/** The settings saved for the current request's scope. */
	public Optional<StoredSharepointSettings> getSharepointSettingsRecord() {
		// In cloud mode this uses the request's workspace, otherwise the installation scope.
		return find(scopeResolver.currentScope());
	}

	public Optional<StoredSharepointSettings> find(SharepointPolicyScope scope) {
		// fetchOptional gives empty for no row and throws if more than one row matches.
		return dslContext.select(SCOPE_KEY, SETTINGS)
				.from(SHAREPOINT_SETTINGS)
				.where(SCOPE_KEY.eq(scope.scopeKey()))
				.fetchOptional(row -> new StoredSharepointSettings(row.value1(), row.value2()));
	}

	/** Saves the settings of a scope, replacing any saved before. */
	public void save(SharepointPolicyScope scope, SharepointSettings settings, String username) {
		JSONB json;
		try {
			json = JSONB.jsonb(objectMapper.writeValueAsString(settings));
		} catch (JsonProcessingException e) {
			// Serialisation failures surface as IllegalArgumentException, before anything is
			// written.
			throw new IllegalArgumentException("The SharePoint settings could not be stored", e);
		}
		// The same timestamp is used for the insert and the update branch. It takes the system
		// default offset.
		OffsetDateTime now = OffsetDateTime.now();
		// The ON CONFLICT on scope_key needs a unique constraint on that column. The update branch
		// rewrites only settings, updated_at and updated_by, so workspace_id keeps its first
		// inserted value.
		dslContext.insertInto(SHAREPOINT_SETTINGS)
				.set(SCOPE_KEY, scope.scopeKey())
				.set(WORKSPACE_ID, scope.workspaceId())
				.set(SETTINGS, json)
				.set(UPDATED_AT, now)
				.set(UPDATED_BY, username)
				.onConflict(SCOPE_KEY)
				.doUpdate()
				.set(SETTINGS, json)
				.set(UPDATED_AT, now)
				.set(UPDATED_BY, username)
				.execute();
	}

	/** The saved settings of a scope, when any are saved. */
	public Optional<SharepointSettings> settings(SharepointPolicyScope scope) {
		// A row with null JSON counts as nothing saved. Unreadable JSON throws instead of giving
		// empty.
		return find(scope).filter(stored -> stored.getSettings() != null).map(stored -> parse(stored.getSettings().data()));
	}

	/** The saved settings of a scope with the deployment defaults applied, when any are saved. */
	public Optional<EffectiveSharepointConfiguration> effectiveConfiguration(SharepointPolicyScope scope, String defaultLoginUrl) {
		// defaultLoginUrl is applied only when settings exist, and otherwise the result is empty.
		return settings(scope).map(settings -> EffectiveSharepointConfiguration.from(settings, defaultLoginUrl));
	}

	private SharepointSettings parse(String json) {
		try {
			return objectMapper.readValue(json, SharepointSettings.class);
		} catch (JsonProcessingException e) {
			// Keeps the parse error as the cause.
			throw new SharepointPolicyException(SharepointPolicyErrorCode.SHAREPOINT_POLICY_UNAVAILABLE,
					"Stored SharePoint settings could not be read", e);
		}
	}
}
