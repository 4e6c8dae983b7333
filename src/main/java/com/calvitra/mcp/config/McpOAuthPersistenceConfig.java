/*
 * Builds the beans that keep Spring Authorization Server state (registered clients, authorizations
 * and consents) in the database, all through one JdbcTemplate over the injected DataSource.
 * Property values are gathered into a single McpOAuthSettings object. The client repository
 * wrapper uses it to rewrite token settings on every client it saves or loads. The authorization
 * and consent services are given a RegisteredClientRepository so that stored rows can be mapped
 * back to their client.
 */
package com.calvitra.mcp.config;

import com.calvitra.mcp.dto.McpOAuthSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.oauth2.server.authorization.JdbcOAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.JdbcOAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.JdbcRegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;

/**
 * Pure-Java configuration that wires the JDBC-backed Spring
 * Authorization Server services using the injected DataSource.
 */
@ConditionalOnMcpEnabled
@Configuration
public class McpOAuthPersistenceConfig {
    /**
     * When more than one DataSource is present, the parameter name publicDataSource lets Spring
     * choose the bean of that name; the template built here is the one the JDBC services below
     * use.
     */
    @Bean
    public JdbcTemplate mcpJdbcTemplate(DataSource publicDataSource) {
        return new JdbcTemplate(publicDataSource);
    }

    /**
     * The two list properties are comma-separated strings. The time-to-live values are plain
     * numbers converted here: access tokens in minutes, refresh tokens and unused-client retention
     * in days. The two mcp.jwt time-to-live properties have no default, so startup fails if either
     * is missing.
     */
    @Bean
    public McpOAuthSettings mcpOAuthSettings(
                @Value("${mcp.oauth.dynamic-client-registration.enabled:false}") boolean dynamicClientRegistrationEnabled,
                @Value("${mcp.oauth.dynamic-client-registration.open-registration-allowed:true}") boolean openRegistrationAllowed,
                @Value("${mcp.oauth.redirect-uri.allowed-https-hosts:}") String allowedHttpsRedirectHosts,
                @Value("${mcp.oauth.redirect-uri.allow-loopback:true}") boolean loopbackRedirectsAllowed,
                @Value("${mcp.oauth.redirect-uri.allowed-custom-schemes:*}") String allowedCustomRedirectSchemes,
                @Value("${mcp.jwt.access-token-time-to-live}") long accessTokenTimeToLiveMinutes,
                @Value("${mcp.jwt.refresh-token-time-to-live}") long refreshTokenTimeToLiveDays,
                @Value("${mcp.jwt.reuse-refresh-tokens:false}") boolean reuseRefreshTokens,
                @Value("${mcp.oauth.unused-dynamic-client-retention-days:7}") long unusedDynamicClientRetentionDays) {
        return new McpOAuthSettings(
                dynamicClientRegistrationEnabled,
                openRegistrationAllowed,
                splitList(allowedHttpsRedirectHosts),
                loopbackRedirectsAllowed,
                splitList(allowedCustomRedirectSchemes),
                java.time.Duration.ofMinutes(accessTokenTimeToLiveMinutes),
                java.time.Duration.ofDays(refreshTokenTimeToLiveDays),
                reuseRefreshTokens,
                java.time.Duration.ofDays(unusedDynamicClientRetentionDays));
    }

    /**
     * Wraps the stock JDBC repository, so every client read or written passes through
     * McpRegisteredClientRepository and picks up the current token settings.
     */
    @Bean
    public RegisteredClientRepository mcpRegisteredClientRepository(
                @Qualifier("mcpJdbcTemplate") JdbcTemplate jdbcTemplate,
                McpOAuthSettings mcpOAuthSettings) {
        return new McpRegisteredClientRepository(new JdbcRegisteredClientRepository(jdbcTemplate), mcpOAuthSettings);
    }

    @Bean
    public OAuth2AuthorizationService mcpAuthorizationService(
                JdbcTemplate mcpJdbcTemplate,
                RegisteredClientRepository registeredClientRepository) {
        return new JdbcOAuth2AuthorizationService(mcpJdbcTemplate, registeredClientRepository);
    }

    @Bean
    public OAuth2AuthorizationConsentService mcpAuthorizationConsentService(
                JdbcTemplate mcpJdbcTemplate,
                RegisteredClientRepository registeredClientRepository) {
        return new JdbcOAuth2AuthorizationConsentService(mcpJdbcTemplate, registeredClientRepository);
    }

    /**
     * Splits on commas, trims each item and drops blanks. For example " a , ,b" gives [a, b], an
     * empty property gives an empty list, and the default * for custom schemes gives [*].
     * Stream.toList returns an unmodifiable list.
     */
    static List<String> splitList(String value) {
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(item -> !item.isEmpty())
                .toList();
    }
}
