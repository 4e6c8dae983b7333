/*
 * Builds the Spring Security setup: a filter chain at order 2 that HttpBasicSecurityConfiguration
 * assembles from the filters, handlers and session objects defined here, plus a global customizer
 * that installs a permissive firewall and lets static files skip the security filters. Two login
 * paths feed one session registry: the username/password filter from vtLoginFilter and the SAML
 * filter from customSaml2WebSsoAuthenticationFilter. Each gets a session strategy that changes the
 * session id before registering it, so the registry holds the post-login id. The custom relying
 * party resolver is shared by the SAML token converter and the AuthnRequest resolver, so incoming
 * responses and outgoing requests pick registrations the same way.
 */
package com.calvitra.config;

import com.calvitra.security.ContentSecurityPolicyHeaderWriter;
import com.calvitra.security.saml.CustomRelyingPartyRegistrationResolver;
import com.calvitra.security.saml.CustomSaml2WebSsoAuthenticationFilter;
import com.calvitra.security.saml.ModernSAMLAuthenticationFailureHandler;
import com.calvitra.security.saml.ModernSAMLAuthenticationManager;
import com.calvitra.security.saml.ModernSAMLAuthenticationSuccessHandler;
import com.calvitra.security.saml.ModernSAMLRegistrationRepository;
import com.calvitra.service.BaseUrlService;
import com.calvitra.session.SessionManager;
import com.calvitra.spring.VTUsernamePasswordAuthenticatorFilter;
import com.calvitra.spring.filter.RedirectFilter;
import com.calvitra.spring.filter.VTAuthenticationEntryPointFilter;
import com.calvitra.systemadmin.repository.AuthenticationRepository;

import jakarta.servlet.Filter;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationTokenConverter;
import org.springframework.security.saml2.provider.service.web.authentication.OpenSaml5AuthenticationRequestResolver;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2AuthenticationRequestResolver;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.authentication.session.CompositeSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.RegisterSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.csrf.CsrfAuthenticationStrategy;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.firewall.DefaultHttpFirewall;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.security.web.session.SessionManagementFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;

import static org.springframework.security.web.util.matcher.RegexRequestMatcher.regexMatcher;

/**
 * Configure Spring WebSecurity for the application.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity(securedEnabled = true)
@RequiredArgsConstructor
public class WebSecurityConfig {
    /**
     * Actuator username handed to ActuatorUsers; when the property is missing, the default written
     * in the annotation is used.
     */
    @Value("${basic_auth_users.actuator.user:jolokia}")
    private String actuatorUsername;
    /**
     * Actuator password read from configuration and passed, together with the BCrypt encoder, to
     * ActuatorUsers.
     */
    @Value("${basic_auth_users.actuator.password:}")
    private String actuatorPassword;

    /**
     * Spring Security tries SecurityFilterChain beans in order and uses the first one whose
     * matcher accepts the request, so order 2 decides which requests reach this chain.
     */
    @Order(2)
    @Bean
    public SecurityFilterChain filterHttpBasic(final HttpSecurity http,
                                               final VTAuthenticationEntryPointFilter vtSAMLEntryPoint,
                                               final Filter springExpiredSessionFilter,
                                               final Filter vtLoginFilter,
                                               final RedirectFilter redirectFilter,
                                               final SessionManager sessionManager,
                                               final AuthenticationRepository authenticationRepository,
                                               final ContentSecurityPolicyHeaderWriter contentSecurityPolicyHeaderWriter,
                                               final ModernSAMLAuthenticationSuccessHandler successHandler,
                                               final ModernSAMLAuthenticationFailureHandler failureHandler,
                                               final ModernSAMLRegistrationRepository registrationRepository,
                                               final ModernSAMLAuthenticationManager authenticationManager,
                                               final CustomSaml2WebSsoAuthenticationFilter customSaml2WebSsoAuthenticationFilter,
                                               final Environment environment
    ) throws Exception {
        // The sessionRegistry(sessionManager) call goes through the @Configuration proxy, so it
        // returns the container's VTSessionRegistry bean rather than building a second registry.
        // The last argument is true only when the server_name property equals "vt1" ignoring case;
        // a missing property falls back to "" and gives false.
        return new HttpBasicSecurityConfiguration().setHttpBasicSecurityConfiguration(http,
                vtSAMLEntryPoint,
                springExpiredSessionFilter,
                vtLoginFilter,
                redirectFilter,
                sessionRegistry(sessionManager),
                sessionManager,
                authenticationRepository,
                contentSecurityPolicyHeaderWriter,
                successHandler,
                failureHandler,
                registrationRepository,
                authenticationManager,
                customSaml2WebSsoAuthenticationFilter,
                "vt1".equalsIgnoreCase(environment.getProperty("server_name", "")));
    }

    @Bean
    public WebSecurityCustomizer webSecurityCustomizer(final HttpFirewall allowUrlEncodedSlashHttpFirewall) {
        // The lambda runs once while WebSecurity is being built, not once per request.
        return (web) -> {
            // Only a JVM system property turns debug output on here, because System.getProperty is
            // read directly; a Spring property with the same key has no effect.
            if (System.getProperty("spring.security.debug") != null) {
                web.debug(true);
            }
            web.httpFirewall(allowUrlEncodedSlashHttpFirewall);
            // Requests matching any of these patterns bypass every Spring Security filter, so they
            // get no authentication, CSRF check or security headers from this configuration.
            web.ignoring().requestMatchers(STATIC_RESOURCE_MATCHERS);
        };
    }

    /**
     * Each regex must match the whole request URL string, query included. For example, "[^?]*\\.css"
     * accepts "/ui/site.css" but not "/ui/site.css.map", which needs its own "[^?]*\\.css\\.map" entry.
     */
    static final RequestMatcher[] STATIC_RESOURCE_MATCHERS;

    static {
        // Filled once during class initialisation, so the array is complete before
        // webSecurityCustomizer reads it.
        STATIC_RESOURCE_MATCHERS = new RequestMatcher[]{
                regexMatcher("[^?]*/Schemas/.+"),
                regexMatcher("[^?]*\\.png"),
                regexMatcher("[^?]*\\.gif"),
                regexMatcher("[^?]*\\.css"),
                regexMatcher("[^?]*\\.css\\.map"),
                regexMatcher("[^?]*\\.js"),
                regexMatcher("[^?]*\\.js\\.map"),
                regexMatcher("[^?]*\\.mjs"),
                regexMatcher("[^?]*\\.mjs\\.map"),
                regexMatcher("[^?]*\\.svg"),
                regexMatcher("[^?]*\\.woff"),
                regexMatcher("[^?]*\\.woff2"),
                regexMatcher("[^?]*\\.ico"),
                regexMatcher("/[^/?]*\\.ico"),
        };
    }

    /**
     * Injected into webSecurityCustomizer, which installs it as the firewall for every request in
     * place of Spring Security's default.
     */
    @Bean
    public HttpFirewall allowUrlEncodedSlashHttpFirewall() {
        //Allow forward slashes in request paths when they are URL encoded
        DefaultHttpFirewall firewall = new DefaultHttpFirewall();
        firewall.setAllowUrlEncodedSlash(true);
        return firewall;
    }

    /**
     * Configures the injected filter bean in place and returns that same object, so every other
     * holder of that bean also sees the new manager and strategy.
     */
    @Bean
    public Filter vtLoginFilter(VTUsernamePasswordAuthenticatorFilter vtUsernamePasswordAuthenticatorFilter, AuthenticationManager authenticationManager, SessionRegistry sessionRegistry) {
        vtUsernamePasswordAuthenticatorFilter.setAuthenticationManager(authenticationManager);
        // Order inside the composite matters: the session id is changed first, then
        // RegisterSessionAuthenticationStrategy records the current id. The registry therefore
        // stores the new id; in reverse order it would keep the id that had just been discarded.
        vtUsernamePasswordAuthenticatorFilter.setSessionAuthenticationStrategy(new CompositeSessionAuthenticationStrategy(Arrays.asList(
                new ChangeSessionIdAuthenticationStrategy(),
                new RegisterSessionAuthenticationStrategy(sessionRegistry)))
        );

        return vtUsernamePasswordAuthenticatorFilter;
    }

    @Bean
    public Filter springExpiredSessionFilter(SessionAuthenticationStrategy sessionAuthenticationStrategy) {
        // For a request whose authenticated context is not yet held in the HTTP session, the
        // filter runs the given strategy. It asks this new HttpSessionSecurityContextRepository
        // whether the session already holds that context.
        return new SessionManagementFilter(new HttpSessionSecurityContextRepository(), sessionAuthenticationStrategy);
    }

    /**
     * Helper Session Registry
     */
    @Bean
    public VTSessionRegistry sessionRegistry(@Lazy final SessionManager sessionManager) {
        // The @Lazy parameter is a proxy that looks up the real SessionManager on its first method
        // call, so the registry can be created before SessionManager exists.
        return new VTSessionRegistry(sessionManager);
    }

    @Bean
    public RedirectFilter redirectFilter() {
        // Exposed as a bean so filterHttpBasic can receive it by type.
        return new RedirectFilter();
    }

    @Bean
    public CustomSaml2WebSsoAuthenticationFilter customSaml2WebSsoAuthenticationFilter(ModernSAMLAuthenticationManager authenticationManager,
                                                                                       RelyingPartyRegistrationResolver customRegistrationResolver,
                                                                                       ModernSAMLAuthenticationSuccessHandler successHandler,
                                                                                       ModernSAMLAuthenticationFailureHandler failureHandler,
                                                                                       CustomCsrfTokenRepository customCsrfTokenRepository,
                                                                                       ModernSAMLRegistrationRepository registrationRepository,
                                                                                       VTSessionRegistry sessionRegistry) {
        // The converter reads the SAML response from the request and asks the custom resolver
        // which relying party registration it belongs to.
        AuthenticationConverter authenticationConverter = new Saml2AuthenticationTokenConverter(customRegistrationResolver);
        CustomSaml2WebSsoAuthenticationFilter filter = new CustomSaml2WebSsoAuthenticationFilter(authenticationConverter, registrationRepository);
        filter.setAuthenticationManager(authenticationManager);
        filter.setAuthenticationSuccessHandler(successHandler);
        filter.setAuthenticationFailureHandler(failureHandler);
        // SAML logins get their own strategy, built fresh for this filter, instead of the one
        // vtLoginFilter uses; see samlSessionAuthenticationStrategy for the order of its steps.
        filter.setSessionAuthenticationStrategy(samlSessionAuthenticationStrategy(sessionRegistry, customCsrfTokenRepository));
        // Uses the globally configured holder strategy, so the context is written where other code
        // that reads SecurityContextHolder will find it.
        SecurityContextHolderStrategy securityContextHolderStrategy = SecurityContextHolder.getContextHolderStrategy();
        filter.setSecurityContextHolderStrategy(securityContextHolderStrategy);
        // Saves the security context into the HTTP session after a successful login, so later
        // requests in the same session see the SAML login and not only the current request.
        SecurityContextRepository repository = new HttpSessionSecurityContextRepository();
        filter.setSecurityContextRepository(repository);
        return filter;
    }

    /**
     * A static helper, not a bean, so each call builds a new composite. Its steps run in list
     * order: change the session id, register the new id and principal through
     * registerSessionWithoutEndingOthers, then let CsrfAuthenticationStrategy replace the CSRF
     * token in the given repository. An exception in one step stops the later steps.
     */
    static SessionAuthenticationStrategy samlSessionAuthenticationStrategy(VTSessionRegistry sessionRegistry, CsrfTokenRepository csrfTokenRepository) {
        return new CompositeSessionAuthenticationStrategy(Arrays.asList(
                new ChangeSessionIdAuthenticationStrategy(),
                (authentication, request, response) -> sessionRegistry.registerSessionWithoutEndingOthers(request.getSession().getId(), authentication.getPrincipal()),
                new CsrfAuthenticationStrategy(csrfTokenRepository)
        ));
    }

    /**
     * Relying Party Registration Resolver for the incoming requests.
     *
     * @param registrations repository of the relying party registrations
     * @return resolver that figures out the current request is for which relying party
     */
    @Bean
    RelyingPartyRegistrationResolver customRelyingPartyRegistrationResolver(final RelyingPartyRegistrationRepository registrations,
                                                                            final BaseUrlService baseUrlService) {
        // Both the registrations and BaseUrlService are passed unchanged to
        // CustomRelyingPartyRegistrationResolver.
        return new CustomRelyingPartyRegistrationResolver(registrations, baseUrlService);
    }

    @Bean
    @Lazy
    Saml2AuthenticationRequestResolver authenticationRequestResolver(final RelyingPartyRegistrationResolver customRegistrationResolver) {
        final OpenSaml5AuthenticationRequestResolver authenticationRequestResolver =
                new OpenSaml5AuthenticationRequestResolver(customRegistrationResolver);

        // Runs for every AuthnRequest the resolver builds, after the request is filled from the
        // chosen registration; all other registration ids are left unchanged.
        authenticationRequestResolver.setAuthnRequestCustomizer((context) -> {
            if ("test".equals(context.getRelyingPartyRegistration().getRegistrationId())) {
                //Force re-authentication for the "test" registration
                context.getAuthnRequest().setForceAuthn(true);
            }
        });

        return authenticationRequestResolver;
    }

    @Bean
    public UserDetailsService userDetailsService() {
        // passwordEncoder() is called through the configuration proxy, so the existing encoder
        // bean is reused rather than a second one being built.
        return ActuatorUsers.userDetailsService(actuatorUsername, actuatorPassword, passwordEncoder());
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt salts every encode call, so encoding the same password twice gives different
        // strings; stored hashes must be checked with matches, not by string equality.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public HttpSessionEventPublisher httpSessionEventPublisher() {
        // Publishes servlet session creation and destruction as Spring application events, so
        // session-tracking listeners can learn when sessions end.
        return new HttpSessionEventPublisher();
    }
}
