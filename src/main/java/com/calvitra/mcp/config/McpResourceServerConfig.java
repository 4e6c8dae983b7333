/*
 * Defines the security chain for /mcp, the report download link and the OAuth protected-resource
 * metadata paths, validating bearer JWTs with the injected decoder and converter. The metadata it
 * publishes points clients at the authorization server. The metadata endpoints and the download
 * link (which carries its own support token) are open to all, while other matched requests
 * go through McpResourceAuthorizationManager. Two custom filters run after bearer token handling:
 * logging first, then the server/discover responder. A second chain takes the direct chunk upload,
 * whose Bearer token is an upload support token: McpSupportTokenService validates it, and the
 * support converter grants the upload role the chain requires.
 */
package com.calvitra.mcp.config;

import com.calvitra.mcp.enums.McpSupportCapability;
import com.calvitra.mcp.service.McpSupportTokenService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.BadJwtException;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;

@ConditionalOnMcpEnabled
@Configuration
public class McpResourceServerConfig {
    public static final String VTMCP_SCOPE = "vtmcp";

    // Configure the Spring Security Resource Server for the MCP API.
    // This chain is responsible for validating the JWT access tokens on the /mcp endpoint.

    @Value("${mcp.external-base-url}")
    private String authorizationServerName;

    /**
     * Order -2 puts this chain after the devtunnel login chain at -3 but ahead of chains with
     * higher order values.
     */
    @Bean
    @Order(-2)
    public SecurityFilterChain mcpResourceServerChain(HttpSecurity http,
                JwtDecoder mcpJwtDecoder, McpLoggingFilter mcpLoggingFilter,
                McpJwtAuthenticationConverter authenticationConverter,
                McpProtocolCompatibilityFilter mcpProtocolCompatibilityFilter,
                McpResourceAuthorizationManager mcpResourceAuthorizationManager) {
        // The advertised resource is the external base URL with /mcp appended, and the
        // authorization server is that base URL itself. No HTTP session is created, so each
        // request must carry its own bearer token, and with CSRF checking off a POST needs no CSRF
        // token. Because the compatibility filter is placed after the logging filter, a
        // server/discover request passes the logging filter before it is answered.
        http
            .securityMatcher("/mcp", "/mcp/support/report-download", "/.well-known/oauth-protected-resource", "/.well-known/oauth-protected-resource/**")
            .authorizeHttpRequests(authorize -> authorize
                .requestMatchers("/.well-known/oauth-protected-resource", "/.well-known/oauth-protected-resource/**").permitAll()
                // The download link carries its own support token, which the handler checks.
                .requestMatchers("/mcp/support/report-download").permitAll()
                .requestMatchers("/mcp/document/queue/upload/chunk").permitAll()
                .anyRequest().access(mcpResourceAuthorizationManager)
            )
            .oauth2ResourceServer(resourceServer -> resourceServer
                .jwt(jwt -> jwt
                    .decoder(mcpJwtDecoder)
                    .jwtAuthenticationConverter(authenticationConverter)
                )
                .protectedResourceMetadata(metadata -> metadata
                    .protectedResourceMetadataCustomizer(builder -> builder
                        .resource(authorizationServerName + "/mcp")
                        .authorizationServer(authorizationServerName)
                        .scope(VTMCP_SCOPE)
                    )
                )
            )
            .csrf(csrf -> csrf.disable())
            .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .addFilterAfter(mcpLoggingFilter, BearerTokenAuthenticationFilter.class)
            .addFilterAfter(mcpProtocolCompatibilityFilter, McpLoggingFilter.class);
        return http.build();
    }

    /**
     * The direct chunk upload (get_upload_token's uploadUrl). Order -4 puts it ahead of the other
     * MCP chains; its matcher takes only the upload path.
     */
    @Bean
    @Order(-4)
    public SecurityFilterChain mcpSupportUploadChain(HttpSecurity http,
                McpSupportTokenService mcpSupportTokenService,
                McpSupportJwtAuthenticationConverter supportAuthenticationConverter) {
        JwtDecoder uploadTokenDecoder = token -> {
            try {
                var claims = mcpSupportTokenService.validate(token, McpSupportCapability.UPLOAD);
                return new Jwt(token, claims.getIssueTime().toInstant(), claims.getExpirationTime().toInstant(),
                        Map.of("alg", "RS256"), claims.getClaims());
            } catch (RuntimeException e) {
                throw new BadJwtException(e.getMessage(), e);
            }
        };
        http
            .securityMatcher(McpSupportTokenService.CHUNK_UPLOAD_PATH)
            .authorizeHttpRequests(authorize -> authorize.anyRequest().hasRole("MCP_UPLOAD"))
            .oauth2ResourceServer(resourceServer -> resourceServer
                .jwt(jwt -> jwt
                    .decoder(uploadTokenDecoder)
                    .jwtAuthenticationConverter(supportAuthenticationConverter)
                )
            )
            .csrf(csrf -> csrf.disable())
            .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS));
        return http.build();
    }
}
