/*
 * Registers the Spring beans that expose MCP tools, issue and accept MCP access tokens, and create
 * the MCP servlet filters. The access token customizer stamps tokens for clients that registered
 * the "vtmcp" scope with the MCP audience, a "vtmcp" scope string and a client_id claim. The JWT
 * decoder later requires that audience, and McpJwtAuthenticationConverter and McpLoggingFilter
 * read the scope and client_id claims back. Issuing and verifying share one key set, taken once
 * from SigningService when the JWK source bean is created. Both filters are built as beans so
 * their property fields get injected, but they are kept out of automatic servlet registration.
 */
package com.calvitra.mcp.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;
import com.calvitra.common.ContextManagerService;
import com.calvitra.mcp.repository.McpSupportTokenRepository;
import com.calvitra.mcp.service.McpAuditService;
import com.calvitra.mcp.service.SigningService;
import com.calvitra.mcp.tool.McpCopilotTools;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.configuration.OAuth2AuthorizationServerConfiguration;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;

/**
 * Registers MCP-specific wiring for the core backend.
 *
 * <p>The module exposes MCP tools, validates audience-scoped JWT access tokens, customizes access
 * token claims, and provides the MCP {@link AuthorizationServerSettings}.</p>
 */
@Slf4j
@ConditionalOnMcpEnabled
@Configuration
public class McpConfig {

	/**
	 * MCP API audience required on tokens accepted by MCP endpoints.
	 */
	public static final String MCP_API_AUDIENCE = "vt-mcp-core";

	/**
	 * Exposes public MCP methods as tool callbacks
	 *
	 * @param mcpCopilotTools MCP tool boundary to expose
	 * @return provider of the MCP tool callbacks
	 * @see McpCopilotTools
	 */
	@Bean
	public ToolCallbackProvider mcpToolCallbackProvider(final McpCopilotTools mcpCopilotTools) {
		// Spring AI builds one callback for each tool-annotated method on the given object, so
		// adding a tool means annotating a method there rather than editing this bean.
		return MethodToolCallbackProvider.builder()
				.toolObjects(mcpCopilotTools)
				.build();
	}

	/**
	 * Builds the JWT decoder used by MCP resource-server authentication.
	 *
	 * <p>The decoder starts from the authorization-server defaults, then
	 * adds validation for default expiration/signature checks and the MCP API audience.</p>
	 *
	 * @param mcpJwkSource source of JWKs used to verify token signatures
	 * @return configured decoder for MCP JWT access tokens
	 */
	@Bean
	public JwtDecoder mcpJwtDecoder(final JWKSource<SecurityContext> mcpJwkSource) {
		// The cast is needed because setJwtValidator exists on NimbusJwtDecoder, not on the
		// JwtDecoder interface. It would fail with ClassCastException if the factory ever returned
		// another implementation.
		final NimbusJwtDecoder decoder = (NimbusJwtDecoder) OAuth2AuthorizationServerConfiguration.jwtDecoder(mcpJwkSource);
		final OAuth2TokenValidator<Jwt> audienceValidator = jwt -> {
			// Membership is enough, so a token whose audience list also names other APIs still
			// passes. A token with no audience fails here.
			if (jwt.getAudience().contains(MCP_API_AUDIENCE)) {
				return OAuth2TokenValidatorResult.success();
			}
			final OAuth2Error error = new OAuth2Error(OAuth2ErrorCodes.INVALID_TOKEN, "The required audience is missing", null);
			return OAuth2TokenValidatorResult.failure(error);
		};
		// setJwtValidator replaces the decoder's whole validator, so the default timestamp checks
		// must be listed again or expired tokens would be accepted. A token must pass both
		// validators to be decoded.
		decoder.setJwtValidator(new DelegatingOAuth2TokenValidator<>(
				JwtValidators.createDefault(),
				audienceValidator));
		return decoder;
	}

	/**
	 * Adds MCP-specific claims to access tokens issued to MCP clients.
	 *
	 * @return token customizer applied by the Spring Authorization Server
	 */
	@Bean
	public OAuth2TokenCustomizer<JwtEncodingContext> mcpTokenCustomizer() {
		return context -> {
			// Refresh and ID tokens leave this customizer unchanged.
			if (!OAuth2TokenType.ACCESS_TOKEN.equals(context.getTokenType())) {
				return;
			}
			final RegisteredClient registeredClient = context.getRegisteredClient();
			// The check uses the scopes the client registered with, not the scopes granted for
			// this request.
			final boolean mcpClient = registeredClient.getScopes().contains("vtmcp");
			if (!mcpClient) {
				return;
			}
			// The audience list replaces any earlier value with the single MCP audience that
			// mcpJwtDecoder requires; it is a list type the stored authorization is read back with
			// (the refresh-token grant reads it), which List.of's is not. The scope claim becomes
			// the plain string "vtmcp" whatever other scopes the client holds, which the converter
			// later turns into the authority SCOPE_vtmcp.
			context.getClaims()
					.audience(Collections.singletonList(MCP_API_AUDIENCE))
					.claim("scope", "vtmcp")
					.claim("client_id", registeredClient.getClientId());
		};
	}

	/**
	 * @return immutable JWK source backed by the active server signing key
	 */
	@Bean
	public JWKSource<SecurityContext> mcpJwkSource(final SigningService signingService) {
		// The key set is read once, when the bean is created, and this source never asks
		// currentJwkSet again.
		return new ImmutableJWKSet<>(signingService.currentJwkSet());
	}

	/**
	 * Publishes MCP-specific authorization-server metadata.
	 *
	 * @param issuer external issuer and API base URL
	 * @return settings for the MCP-focused authorization server
	 */
	@Bean
	public AuthorizationServerSettings mcpAuthorizationServerSettings(@Value("${mcp.external-base-url}") final String issuer) {
		// The placeholder has no default, so startup fails if mcp.external-base-url is not set.
		// The registration path must stay equal to McpLoggingFilter.CLIENT_REGISTRATION_PATH, or
		// registration calls will no longer be audited.
		return AuthorizationServerSettings.builder()
				.issuer(issuer)
				.clientRegistrationEndpoint("/connect/register")
				.build();
	}

	/**
	 * Creates the MCP request logging filter.
	 *
	 * @return MCP logging filter instance
	 */
	@Bean
	public McpLoggingFilter mcpLoggingFilter(final McpAuditService mcpAuditService,
			final ContextManagerService contextManagerService,
			final McpSupportTokenRepository mcpSupportTokenRepository) {
		// Because the filter is created as a Spring bean, its @Value fields are injected. An
		// instance built any other way would keep both flags false and would neither log nor
		// audit.
		return new McpLoggingFilter(mcpAuditService);
	}

	/**
	 * Prevents automatic registration of the MCP logging filter as a normal servlet filter.
	 *
	 * @param filter shared MCP logging filter bean
	 * @return disabled registration wrapper
	 */
	@Bean
	public FilterRegistrationBean<McpLoggingFilter> mcpLoggingFilterRegistration(final McpLoggingFilter filter) {
		final FilterRegistrationBean<McpLoggingFilter> registration = new FilterRegistrationBean<>(filter);
		// Spring Boot would otherwise add this Filter bean to the servlet container for every
		// request. Disabling it means it runs only where it is placed explicitly, and not a second
		// time.
		registration.setEnabled(false);
		return registration;
	}

	/**
	 * Creates the MCP protocol compatibility filter.
	 *
	 * @param objectMapper JSON object mapper
	 * @return MCP protocol compatibility filter instance
	 */
	@Bean
	public McpProtocolCompatibilityFilter mcpProtocolCompatibilityFilter(final ObjectMapper objectMapper) {
		return new McpProtocolCompatibilityFilter(objectMapper);
	}

	/**
	 * Prevents automatic registration of the MCP protocol compatibility filter as a normal servlet filter.
	 *
	 * @param filter shared MCP protocol compatibility filter bean
	 * @return disabled registration wrapper
	 */
	@Bean
	public FilterRegistrationBean<McpProtocolCompatibilityFilter> mcpProtocolCompatibilityFilterRegistration(
			final McpProtocolCompatibilityFilter filter) {
		final FilterRegistrationBean<McpProtocolCompatibilityFilter> registration = new FilterRegistrationBean<>(filter);
		// Disabled for the same reason as the logging filter registration, so this filter is never
		// added automatically as a global servlet filter.
		registration.setEnabled(false);
		return registration;
	}
}
