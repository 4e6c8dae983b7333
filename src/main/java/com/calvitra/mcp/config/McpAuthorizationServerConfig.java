/*
 * Builds the OAuth 2 authorization-server security chain used by MCP clients and seeds one
 * preconfigured client at startup. The chain covers only the authorization-server endpoints and
 * picks a login URL from the authentication type and the dev-tunnel flag. When dynamic client
 * registration is on, it also opens the registration path, wraps registration in validation and
 * audit logging, and puts logging and rate-limit filters in front of it. One PBKDF2 encoder
 * instance serves registration, client-secret authentication and startup seeding, so every secret
 * this config stores is checked by the same encoder.
 */
package com.calvitra.mcp.config;

import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;
import com.calvitra.mcp.dto.McpOAuthSettings;
import com.calvitra.systemadmin.repository.AuthenticationRepository;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.OAuth2AuthorizationServerConfiguration;
import org.springframework.security.config.annotation.web.configurers.oauth2.server.authorization.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.server.authorization.OAuth2ClientRegistration;
import org.springframework.security.oauth2.server.authorization.authentication.ClientSecretAuthenticationProvider;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientRegistrationAuthenticationContext;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientRegistrationAuthenticationProvider;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientRegistrationAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientRegistrationAuthenticationValidator;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.converter.OAuth2ClientRegistrationRegisteredClientConverter;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.context.SecurityContextHolderFilter;
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * The whole configuration, including its filter chain and startup runner, exists only when the MCP
 * server property is enabled.
 */
@ConditionalOnMcpEnabled
@Configuration
@RequiredArgsConstructor
@Slf4j
public class McpAuthorizationServerConfig {

    /**
     * Fixed client id of the seeded client; the startup runner uses it both to detect an earlier
     * registration and to create a new one.
     */
    private static final String M365_COPILOT_DECLARATIVE_AGENT = "vt-m365-copilot-da";

    /**
     * Must equal the path the registration endpoint is served on and the copy kept in the
     * rate-limit filter; it drives the permitAll rule and the CORS mapping.
     */
    private static final String CLIENT_REGISTRATION_PATH = "/connect/register";

    // Optional CORS override hook
    @Value("${mcp.cors-override-sources}")
    private String corsOverrideSources;

    /**
     * Unboxed directly in if checks, so the property has to be set; when it is true, the default
     * consent page is kept and non-SSO logins go to /login.
     */
    @Value("${mcp.devtunnel}")
    private Boolean devtunnel;

    /**
     * Read once while the filter chain is built, to learn whether SSO is in use.
     */
    private final AuthenticationRepository authenticationRepository;
    /**
     * Supplies the registration switch, the open-registration flag and the https redirect-host
     * list, and is also handed to McpRedirectUriPolicy.
     */
    private final McpOAuthSettings mcpOAuthSettings;
    // Client secrets are hashed with PBKDF2; secrets stored in any other format never match
    private final PasswordEncoder clientSecretEncoder = McpClientSecretPasswordEncoder.create();

    /**
     * Order 0 places this chain ahead of chains with higher order values; its security matcher
     * limits it to authorization-server endpoints, so all other requests fall through to later
     * chains.
     */
    @Order(0)
    @Bean
    public SecurityFilterChain mcpAuthorizationServerChain(
            HttpSecurity http,
            JWKSource<SecurityContext> mcpJwkSource,
            McpClientRegistrationRateLimitFilter mcpClientRegistrationRateLimitFilter,
            McpLoggingFilter mcpLoggingFilter) throws Exception {
        // Collects endpoint settings that are applied to http through with(); its endpoints
        // matcher becomes this chain's security matcher.
        OAuth2AuthorizationServerConfigurer authorizationServer = new OAuth2AuthorizationServerConfigurer();

        // Read once, and the same value controls the registration endpoint, its permitAll rule and
        // the two extra filters, so they are always on or off together.
        boolean dynamicClientRegistrationEnabled = mcpOAuthSettings.dynamicClientRegistrationEnabled();

        log.info("MCP OAuth dynamic client registration enabled: {}", dynamicClientRegistrationEnabled);
        if (dynamicClientRegistrationEnabled) {
            authorizationServer.clientRegistrationEndpoint(registration -> registration
                    .authenticationProviders(configureOpenClientRegistration()));
        }

        // Every client-authentication provider stays in place; only
        // ClientSecretAuthenticationProvider gets the PBKDF2 encoder, so secrets sent at the token
        // endpoint are compared with the pbkdf2-prefixed hashes written by registration and the
        // startup runner.
        authorizationServer.clientAuthentication(clientAuthentication -> clientAuthentication
                .authenticationProviders(providers -> providers.forEach(provider -> {
                    if (provider instanceof ClientSecretAuthenticationProvider clientSecretProvider) {
                        clientSecretProvider.setPasswordEncoder(clientSecretEncoder);
                    }
                })));

        // Enables the OpenID Connect endpoints with defaults; the endpoints matcher then covers
        // them too.
        authorizationServer.oidc(Customizer.withDefaults());

        // Outside a dev tunnel, consent is served by the /oauth2/mcp/consent page; inside one, the
        // authorization server's own consent page stays in use.
        if (!devtunnel) {
            authorizationServer.authorizationEndpoint(endpoint ->
                    endpoint.consentPage("/oauth2/mcp/consent")
            );
        }

        String loginUrl;
        // SSO takes precedence over the dev-tunnel flag. With SSO on, the SAML entry point is used
        // whatever devtunnel is; with SSO off and devtunnel true, the URL is /login; otherwise it
        // is the front-end login route with type=mcp. The choice is fixed when the chain is built,
        // so a later change of authentication type is not seen here.
        if (authenticationRepository.getAuthType().getIsSso()) {
            loginUrl = "/saml2/authenticate/default";
        } else if (devtunnel) {
            loginUrl = "/login";
        } else {
            loginUrl = "/#/login?type=mcp";
        }

        // Unauthenticated requests that accept text/html are redirected to loginUrl; bearer tokens
        // on other requests are decoded by the resource-server JWT support against mcpJwkSource.
        http
                .securityMatcher(authorizationServer.getEndpointsMatcher())
                .with(authorizationServer, Customizer.withDefaults())
                .authorizeHttpRequests(authorize -> {
                    // Allow dynamic client registration (PKCE still enforced for registered clients)
                    if (dynamicClientRegistrationEnabled) {
                        // This rule is registered before anyRequest, which must stay last; the
                        // provider's openRegistrationAllowed flag then decides whether an
                        // unauthenticated registration is accepted.
                        authorize.requestMatchers(CLIENT_REGISTRATION_PATH).permitAll();
                    }
                    authorize.anyRequest().authenticated();
                })
                .oauth2ResourceServer(resourceServer -> resourceServer
                        .jwt(jwt -> jwt.decoder(OAuth2AuthorizationServerConfiguration.jwtDecoder(mcpJwkSource)))
                )
                .exceptionHandling(exceptions -> exceptions
                        .defaultAuthenticationEntryPointFor(
                                new LoginUrlAuthenticationEntryPoint(loginUrl),
                                new MediaTypeRequestMatcher(MediaType.TEXT_HTML)
                        )
                );

        // CORS is set up only when override origins are given; a blank or empty property leaves
        // the chain without this CORS source.
        if (!StringUtils.isBlank(corsOverrideSources)) {
            http.cors(cors -> cors.configurationSource(mcpCorsSource(corsOverrideSources)));
        }
        if (dynamicClientRegistrationEnabled) {
            // Logging goes right after SecurityContextHolderFilter and the rate limiter after
            // logging, so the logging filter runs first on each request; the rate-limit line
            // positions itself by McpLoggingFilter, so it has to follow the logging line.
            http.addFilterAfter(mcpLoggingFilter, SecurityContextHolderFilter.class);
            http.addFilterAfter(mcpClientRegistrationRateLimitFilter, McpLoggingFilter.class);
        }
        return http.build();
    }

    /**
     * Builds the customizer for the registration endpoint's providers; the redirect policy and the
     * open-registration flag are captured once here, when the chain is built.
     */
    private Consumer<List<AuthenticationProvider>> configureOpenClientRegistration() {
        McpRedirectUriPolicy redirectUriPolicy = new McpRedirectUriPolicy(mcpOAuthSettings);
        // A literal * entry in the https host list is only logged as a warning here; what it
        // permits is decided by McpRedirectUriPolicy.
        if (mcpOAuthSettings.allowedHttpsRedirectHosts().contains("*")) {
            log.warn("MCP OAuth allows dynamically registered clients to redirect to any https host");
        }

        boolean openRegistrationAllowed = mcpOAuthSettings.openRegistrationAllowed();

        return providers -> providers.forEach(provider -> {
            // Only the registration provider is changed; any other provider in the list is left as
            // it is.
            if (provider instanceof OAuth2ClientRegistrationAuthenticationProvider p) {
                p.setOpenRegistrationAllowed(openRegistrationAllowed);
                // The shared PBKDF2 encoder hashes the client secret this provider issues, so that
                // secret later matches at the token endpoint.
                p.setPasswordEncoder(clientSecretEncoder);
                // Replaces the provider's validator with the audited chain built in
                // auditedRegistrationValidator.
                p.setAuthenticationValidator(auditedRegistrationValidator(redirectUriPolicy));

                OAuth2ClientRegistrationRegisteredClientConverter delegate =
                        new OAuth2ClientRegistrationRegisteredClientConverter();

                // The library converter builds the client first; the copy then gains the vtmcp
                // scope, forced PKCE, forced consent and the dynamic-registration marker setting,
                // and keeps every other setting the delegate produced.
                p.setRegisteredClientConverter((OAuth2ClientRegistration clientRegistration) -> {
                    RegisteredClient registeredClient = delegate.convert(clientRegistration);
                    // A null from the delegate is passed through unchanged.
                    if (registeredClient == null) {
                        return null;
                    }
                    return RegisteredClient.from(registeredClient)
                            // Add the MCP scope to dynamically registered clients.
                            .scope("vtmcp")
                            .clientSettings(
                                    ClientSettings.withSettings(registeredClient.getClientSettings().getSettings())
                                            .requireProofKey(true)
                                            .requireAuthorizationConsent(true)
                                            .setting("settings.client.vt-dynamically-registered", true)
                                            .build()
                            )
                            .build();
                });
            }
        });
    }

    /**
     * Chains the library's redirect-URI and JWK-set-URI checks, the local redirect policy and a
     * scope check; the first one that throws stops the rest. The returned wrapper logs the outcome
     * in both cases.
     */
    private Consumer<OAuth2ClientRegistrationAuthenticationContext> auditedRegistrationValidator(
            McpRedirectUriPolicy redirectUriPolicy) {
        Consumer<OAuth2ClientRegistrationAuthenticationContext> validator =
                OAuth2ClientRegistrationAuthenticationValidator.DEFAULT_REDIRECT_URI_VALIDATOR
                        .andThen(OAuth2ClientRegistrationAuthenticationValidator.DEFAULT_JWK_SET_URI_VALIDATOR)
                        .andThen(context -> {
                            OAuth2ClientRegistrationAuthenticationToken authentication =
                                    context.getAuthentication();
                            redirectUriPolicy.validate(authentication.getClientRegistration().getRedirectUris());
                        })
                        .andThen(context -> {
                            OAuth2ClientRegistrationAuthenticationToken authentication =
                                    context.getAuthentication();
                            // Examples: null, [] and [vtmcp] pass; [openid], [vtmcp, openid] and
                            // [vtmcp, vtmcp] fail, because List.equals compares size, order and
                            // every element.
                            List<String> requestedScopes = authentication.getClientRegistration().getScopes();
                            // Allow an absent or omitted `scope` field (empty/null) but reject any non-vtmcp scopes.
                            if (requestedScopes != null
                                    && !requestedScopes.isEmpty()
                                    && !requestedScopes.equals(List.of("vtmcp"))) {
                                throw new OAuth2AuthenticationException(
                                        new OAuth2Error(
                                                OAuth2ErrorCodes.INVALID_SCOPE,
                                                "Only scope 'vtmcp' is supported",
                                                null
                                        )
                                );
                            }
                        });

        return context -> {
            // Name and redirect URIs are read before validation, so a rejection is logged with the
            // values that were submitted.
            OAuth2ClientRegistrationAuthenticationToken authentication = context.getAuthentication();
            String clientName = authentication.getClientRegistration().getClientName();
            List<String> redirectUris = authentication.getClientRegistration().getRedirectUris();
            try {
                validator.accept(context);
            } catch (OAuth2AuthenticationException e) {
                // Only OAuth2AuthenticationException is logged as a rejection and then rethrown,
                // so the endpoint still returns the error; other exceptions pass through unlogged.
                McpClientRegistrationLogger.logRejected(
                        clientName,
                        redirectUris,
                        e.getError().getErrorCode(),
                        e.getError().getDescription()
                );
                throw e;
            }
            // Reached only when every validator in the chain has passed.
            McpClientRegistrationLogger.logAccepted(clientName, redirectUris);
        };
    }

    /**
     * Called by the chain when override origins are set.
     */
    CorsConfigurationSource mcpCorsSource(String corsOverrideSources) {
        CorsConfiguration configuration = new CorsConfiguration();
        configuration.setAllowedOrigins(List.of(corsOverrideSources.split(",")));
        configuration.setAllowedMethods(List.of("GET", "POST", "OPTIONS"));

        // Allowed request headers:
        // - Authorization (OAuth tokens)
        // - Content-Type (JSON-RPC messages)
        // - Accept (content negotiation)
        // - MCP-Protocol-Version (version negotiation)
        // - MCP-Session-Id (session tracking)
        configuration.setAllowedHeaders(List.of(
                "Authorization", "Content-Type", "Accept", "MCP-Protocol-Version", "MCP-Session-Id"));
        // Exposing WWW-Authenticate lets browser clients read authentication challenges, and
        // exposing MCP-Session-Id lets them read the session id.
        configuration.setExposedHeaders(List.of("WWW-Authenticate", "MCP-Session-Id"));

        // Credentials are allowed, and browsers may cache preflight results for 3600 seconds.
        configuration.setAllowCredentials(true);
        configuration.setMaxAge(3600L);

        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        // The same configuration is mapped to four patterns: /mcp matches only that exact path,
        // and the ** patterns cover everything beneath their prefix.
        source.registerCorsConfiguration("/mcp", configuration);
        source.registerCorsConfiguration("/.well-known/**", configuration);
        source.registerCorsConfiguration("/oauth2/**", configuration);
        source.registerCorsConfiguration(CLIENT_REGISTRATION_PATH, configuration);

        return source;
    }

    /**
     * Startup runner that creates the seeded client once; the secret comes from the
     * mcp.m365-copilot-da-oauth.client-secret property and is stored PBKDF2-encoded.
     */
    @Bean
    ApplicationRunner registerM365CopilotDAMcpClient(
            RegisteredClientRepository mcpRegisteredClientRepository,
            @Value("${mcp.m365-copilot-da-oauth.client-secret}") String m365ClientSecret) {
        return (args) -> {
            // An existing client with this id is left untouched, so changing the secret property
            // has no effect on a client that is already registered.
            if (mcpRegisteredClientRepository.findByClientId(M365_COPILOT_DECLARATIVE_AGENT) != null) {
                log.info("M365 MCP OAuth client already registered");
                return;
            }

            // The random UUID is only the storage id, since lookups use the fixed client id.
            // Unlike dynamically registered clients, this one does not require PKCE, but consent
            // is still required; it may authenticate with basic or post and use the code and
            // refresh-token grants.
            RegisteredClient client = RegisteredClient.withId(UUID.randomUUID().toString())
                    .clientId(M365_COPILOT_DECLARATIVE_AGENT)
                    .clientSecret(clientSecretEncoder.encode(m365ClientSecret))
                    .clientName("Example Corp Microsoft 365 Copilot Declarative Agent MCP Client")
                    .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                    .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
                    .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                    .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
                    .redirectUri("https://teams.microsoft.com/api/platform/v1.0/oAuthRedirect")
                    .scope("vtmcp")
                    .clientSettings(ClientSettings.builder()
                            .requireProofKey(false)
                            .requireAuthorizationConsent(true)
                            .build())
                    .build();

            mcpRegisteredClientRepository.save(client);
            log.info("Registered Microsoft 365 MCP OAuth client");
        };
    }
}
