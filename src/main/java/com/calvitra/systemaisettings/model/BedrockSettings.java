/*
 * Holds AWS Bedrock settings using either IAM or bearer-token authentication, validates them, and
 * runs the shared chat-model connection test. The region is optional and only shapes the target
 * text passed to that test.
 */
package com.calvitra.systemaisettings.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.systemaisettings.usage.ConnectionTestMeter;
import com.calvitra.systemaisettings.utils.ChatModelConnectionTest;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class BedrockSettings implements AiSettings {

	public static final String AUTH_IAM = "IAM";
	public static final String AUTH_TOKEN = "TOKEN";

	private static final Set<String> AUTH_METHODS = Set.of(AUTH_IAM, AUTH_TOKEN);

	private String model;
	/**
	 * A JSON payload that omits this field keeps IAM.
	 */
	private String authenticationMethod = AUTH_IAM;
	private String bearerToken;
	private String region;

	@Override
	public AiFramework getFrameworkType() {
		return AiFramework.BEDROCK;
	}

	public boolean usesToken() {
		return AUTH_TOKEN.equals(this.authenticationMethod);
	}

	@Override
	public void validate() {
		if (this.authenticationMethod == null || this.authenticationMethod.trim().isEmpty()) {
			throw new IllegalArgumentException("Authentication method is required for Bedrock settings");
		}

		// Matching is exact and case-sensitive, so "iam" fails here even though it is non-blank.
		if (!AUTH_METHODS.contains(this.authenticationMethod)) {
			throw new IllegalArgumentException("Authentication method must be IAM or TOKEN for Bedrock settings");
		}

		// The bearer token is required only for TOKEN; under IAM it may stay null.
		if (usesToken() && (this.bearerToken == null || this.bearerToken.trim().isEmpty())) {
			throw new IllegalArgumentException("Bearer token is required for Bedrock settings");
		}

		if (this.model == null || this.model.trim().isEmpty()) {
			throw new IllegalArgumentException("Model is required for Bedrock settings");
		}
	}

	@Override
	public void testSettings(ConnectionTestMeter usage) {
		validate();

		// A missing or blank region gives a null target, while "eu-west-1" gives "region
		// eu-west-1".
		String target = (this.region != null && !this.region.isBlank())
				? "region " + this.region : null;

		ChatModelConnectionTest.run(this, target, this.bearerToken, usage);
	}
}
