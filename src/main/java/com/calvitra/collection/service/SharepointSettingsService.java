package com.calvitra.collection.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.collection.domain.EffectiveSharepointConfiguration;
import com.calvitra.collection.domain.SharepointPolicyScope;
import com.calvitra.collection.domain.SharepointSettings;
import com.calvitra.collection.exception.SharepointPolicyErrorCode;
import com.calvitra.collection.exception.SharepointPolicyException;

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

	private final DSLContext dslContext;
	private final SharepointPolicyScopeResolver scopeResolver;
	private final ObjectMapper objectMapper;

	/** One saved settings row. */
	@Value
	public static class StoredSharepointSettings {
		String scopeKey;
		JSONB settings;
	}

	/** The settings saved for the current request's scope. */
	public Optional<StoredSharepointSettings> getSharepointSettingsRecord() {
		return find(scopeResolver.currentScope());
	}

	public Optional<StoredSharepointSettings> find(SharepointPolicyScope scope) {
		return dslContext.select(SCOPE_KEY, SETTINGS)
				.from(SHAREPOINT_SETTINGS)
				.where(SCOPE_KEY.eq(scope.scopeKey()))
				.fetchOptional(row -> new StoredSharepointSettings(row.value1(), row.value2()));
	}

	/** The saved settings of a scope with the deployment defaults applied, when any are saved. */
	public Optional<EffectiveSharepointConfiguration> effectiveConfiguration(SharepointPolicyScope scope, String defaultLoginUrl) {
		return find(scope)
				.filter(stored -> stored.getSettings() != null)
				.map(stored -> EffectiveSharepointConfiguration.from(parse(stored.getSettings().data()), defaultLoginUrl));
	}

	private SharepointSettings parse(String json) {
		try {
			return objectMapper.readValue(json, SharepointSettings.class);
		} catch (JsonProcessingException e) {
			throw new SharepointPolicyException(SharepointPolicyErrorCode.SHAREPOINT_POLICY_UNAVAILABLE,
					"Stored SharePoint settings could not be read", e);
		}
	}
}
