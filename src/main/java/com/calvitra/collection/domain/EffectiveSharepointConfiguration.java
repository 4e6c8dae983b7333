package com.calvitra.collection.domain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * SharePoint settings with the deployment defaults applied. Its fingerprint changes whenever any
 * value that decides where and as which app delegated tokens are obtained changes, so tokens can be
 * bound to the configuration they were issued under.
 */
public record EffectiveSharepointConfiguration(
		String tenantId,
		String clientId,
		String clientSecret,
		String loginUrl,
		String redirectUri) {

	public static EffectiveSharepointConfiguration from(SharepointSettings settings, String defaultLoginUrl) {
		String loginUrl = settings == null || settings.getLoginUrl() == null || settings.getLoginUrl().isBlank()
				? defaultLoginUrl
				: settings.getLoginUrl().trim();
		if (loginUrl != null && loginUrl.endsWith("/")) {
			loginUrl = loginUrl.substring(0, loginUrl.length() - 1);
		}
		return settings == null
				? new EffectiveSharepointConfiguration(null, null, null, loginUrl, null)
				: new EffectiveSharepointConfiguration(trim(settings.getTenantId()), trim(settings.getClientId()),
						settings.getClientSecret(), loginUrl, trim(settings.getRedirectUri()));
	}

	/** SHA-256 over every value, in hex; the secret itself never leaves this record. */
	public String fingerprint() {
		String joined = String.join("\u0000",
				Objects.toString(tenantId, ""), Objects.toString(clientId, ""), Objects.toString(clientSecret, ""),
				Objects.toString(loginUrl, ""), Objects.toString(redirectUri, ""));
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(joined.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}

	private static String trim(String value) {
		return value == null ? null : value.trim();
	}
}
