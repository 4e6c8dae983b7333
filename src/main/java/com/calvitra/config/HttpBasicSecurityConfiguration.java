/*
 * Assembles the main security filter chain (WebSecurityConfig.filterHttpBasic, order 2) for every
 * request the MCP chains do not take:
 *  - username/password sign-in at POST /login/process*Login (vtLoginFilter) and SAML 2 sign-in
 *    (request at /saml2/authenticate/{id}, assertions at /saml/SSO, metadata at /saml/metadata);
 *  - Office add-in bearer tokens (AddinBearerTokenFilter; such calls need no CSRF token);
 *  - HTTP Basic for the actuator endpoints, checked only against the in-memory actuator user
 *    (role ACTUATOR, WebSecurityConfig.userDetailsService);
 *  - the session: its authentication lives in the HTTP session, sessions expired from the server
 *    side are refused (springExpiredSessionFilter) and new sessions are registered;
 *  - CSRF tokens in the session (CustomCsrfTokenRepository);
 *  - the Content-Security-Policy header and the legacy SAML address redirect;
 *  - access: unprotectedUrls are open, /actuator/** needs ACTUATOR, everything else a sign-in;
 *    unauthenticated requests go to vtSAMLEntryPoint, which picks sign-in page, SSO or set-up,
 *    except actuator requests, which get the Basic challenge (401).
 * It also provides the "defaultLogin" entry point (the web app's sign-in route) and the session
 * strategy that registers new sessions in the session registry.
 */
package com.calvitra.config;

import com.calvitra.addinauth.security.AddinBearerTokenFilter;
import com.calvitra.addinauth.service.AddinTokenService;
import com.calvitra.enums.Roles;
import com.calvitra.security.ContentSecurityPolicyHeaderWriter;
import com.calvitra.security.SessionExpiryHeaderFilter;
import com.calvitra.security.saml.CustomSaml2WebSsoAuthenticationFilter;
import com.calvitra.security.saml.ModernSAMLAuthenticationFailureHandler;
import com.calvitra.security.saml.ModernSAMLAuthenticationManager;
import com.calvitra.security.saml.ModernSAMLAuthenticationSuccessHandler;
import com.calvitra.security.saml.ModernSAMLRegistrationRepository;
import com.calvitra.session.SessionManager;
import com.calvitra.spring.filter.RedirectFilter;
import com.calvitra.spring.filter.VTAuthenticationEntryPointFilter;
import com.calvitra.systemadmin.repository.AuthenticationRepository;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.Saml2MetadataFilter;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2AuthenticationRequestResolver;
import org.springframework.security.saml2.provider.service.web.Saml2WebSsoAuthenticationRequestFilter;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.metadata.OpenSaml5MetadataResolver;
import org.springframework.security.saml2.provider.service.metadata.Saml2MetadataResolver;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.DelegatingAuthenticationEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.session.CompositeSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.RegisterSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.context.SecurityContextHolderFilter;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.session.SessionManagementFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcherEntry;

@Configuration
public class HttpBasicSecurityConfiguration {

    /** The web app's sign-in route. */
    public static final String LOGIN_PAGE = "/#/login";

    /** Ant patterns open without a sign-in (also used by SessionManager for expired sessions). */
    public static final String[] unprotectedUrls = {
            "/",
            "/index.html",
            "/error",
            "/error-handler",
            "/info",
            "/dashboard/info",
            "/login/**",
            "/logout",
            "/password/**",
            "/saml/**",
            "/saml2/**",
            "/login/saml2/**",
            "/addin-sso/**",
            "/api/addin/auth/**",
            "/api/session/config",
            "/systemAdmin/setupLicense"
    };

    /** Requests that carry no CSRF token: machine clients and the IdP's assertion post. */
    static final String[] CSRF_EXEMPT_URLS = {
            "/actuator/**",
            "/saml/SSO/**",
            "/login/saml2/**",
            "/api/addin/**"
    };

    static final String ACTUATOR_URLS = "/actuator/**";
    static final String BEARER_PREFIX = "Bearer ";
    static final String ACTUATOR_REALM = "actuator";

    @Bean("defaultLogin")
    public LoginUrlAuthenticationEntryPoint defaultLogin() {
        return new LoginUrlAuthenticationEntryPoint(LOGIN_PAGE);
    }

    /** Registers a newly authenticated session (e.g. the actuator's Basic sign-in) in the registry. */
    @Bean
    public SessionAuthenticationStrategy sessionAuthenticationStrategy(VTSessionRegistry sessionRegistry) {
        return new CompositeSessionAuthenticationStrategy(List.of(new RegisterSessionAuthenticationStrategy(sessionRegistry)));
    }

    /*
     * The chain's filters are beans as well (WebSecurityConfig), and Spring Boot would also run
     * every Filter bean as a servlet filter outside the chain. These disabled registrations keep
     * them to the chain only.
     */
    @Bean
    public FilterRegistrationBean<Filter> vtLoginFilterRegistration(@Qualifier("vtLoginFilter") Filter vtLoginFilter) {
        return disabled(vtLoginFilter);
    }

    @Bean
    public FilterRegistrationBean<Filter> springExpiredSessionFilterRegistration(
            @Qualifier("springExpiredSessionFilter") Filter springExpiredSessionFilter) {
        return disabled(springExpiredSessionFilter);
    }

    @Bean
    public FilterRegistrationBean<Filter> redirectFilterRegistration(RedirectFilter redirectFilter) {
        return disabled(redirectFilter);
    }

    @Bean
    public FilterRegistrationBean<Filter> customSaml2WebSsoAuthenticationFilterRegistration(
            CustomSaml2WebSsoAuthenticationFilter customSaml2WebSsoAuthenticationFilter) {
        return disabled(customSaml2WebSsoAuthenticationFilter);
    }

    private static FilterRegistrationBean<Filter> disabled(Filter filter) {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>(filter);
        registration.setEnabled(false);
        return registration;
    }

    public SecurityFilterChain setHttpBasicSecurityConfiguration(HttpSecurity http,
                                                                 VTAuthenticationEntryPointFilter vtSAMLEntryPoint,
                                                                 Filter springExpiredSessionFilter,
                                                                 Filter vtLoginFilter,
                                                                 RedirectFilter redirectFilter,
                                                                 VTSessionRegistry sessionRegistry,
                                                                 SessionManager sessionManager,
                                                                 AuthenticationRepository authenticationRepository,
                                                                 ContentSecurityPolicyHeaderWriter contentSecurityPolicyHeaderWriter,
                                                                 ModernSAMLAuthenticationSuccessHandler successHandler,
                                                                 ModernSAMLAuthenticationFailureHandler failureHandler,
                                                                 ModernSAMLRegistrationRepository registrationRepository,
                                                                 ModernSAMLAuthenticationManager authenticationManager,
                                                                 CustomSaml2WebSsoAuthenticationFilter customSaml2WebSsoAuthenticationFilter,
                                                                 boolean cloudMode) throws Exception {
        ApplicationContext context = http.getSharedObject(ApplicationContext.class);
        CustomCsrfTokenRepository csrfTokenRepository = context.getBean(CustomCsrfTokenRepository.class);

        // HTTP Basic only ever checks the actuator user, never the product's users.
        DaoAuthenticationProvider actuatorProvider =
                new DaoAuthenticationProvider(context.getBean("userDetailsService", UserDetailsService.class));
        actuatorProvider.setPasswordEncoder(context.getBean(PasswordEncoder.class));

        BasicAuthenticationEntryPoint actuatorEntryPoint = new BasicAuthenticationEntryPoint();
        actuatorEntryPoint.setRealmName(ACTUATOR_REALM);

        RelyingPartyRegistrationResolver registrationResolver =
                context.getBean("customRelyingPartyRegistrationResolver", RelyingPartyRegistrationResolver.class);
        // The OpenSAML-backed resolvers are only built when a SAML request or metadata is first
        // asked for, so the chain (and a username/password installation) works without OpenSAML.
        Saml2WebSsoAuthenticationRequestFilter samlRequestFilter =
                new Saml2WebSsoAuthenticationRequestFilter(lazyRequestResolver(context));
        Saml2MetadataFilter samlMetadataFilter = new Saml2MetadataFilter(registrationResolver, lazyMetadataResolver());
        // SamlTestSetupFilter answers /saml/metadata by forwarding here with the registration it made
        samlMetadataFilter.setRequestMatcher(PathPatternRequestMatcher.withDefaults()
                .matcher(HttpMethod.GET, "/saml2/metadata/{registrationId}"));

        http
                .securityMatcher("/**")
                .authenticationManager(new ProviderManager(actuatorProvider))
                .csrf(csrf -> csrf
                        .csrfTokenRepository(csrfTokenRepository)
                        .csrfTokenRequestHandler(new CsrfTokenRequestAttributeHandler())
                        .ignoringRequestMatchers(CSRF_EXEMPT_URLS)
                        .ignoringRequestMatchers(HttpBasicSecurityConfiguration::hasBearerToken))
                .headers(headers -> headers
                        .frameOptions(frame -> frame.sameOrigin())
                        .addHeaderWriter(contentSecurityPolicyHeaderWriter))
                .sessionManagement(AbstractHttpConfigurer::disable)
                .requestCache(cache -> cache.disable())
                .exceptionHandling(exceptions -> exceptions.authenticationEntryPoint(
                        new DelegatingAuthenticationEntryPoint(vtSAMLEntryPoint, new RequestMatcherEntry<>(
                                PathPatternRequestMatcher.withDefaults().matcher(ACTUATOR_URLS), actuatorEntryPoint))))
                .httpBasic(basic -> basic.authenticationEntryPoint(actuatorEntryPoint))
                .logout(logout -> logout
                        .logoutUrl("/logout")
                        .logoutSuccessUrl("/")
                        .invalidateHttpSession(true)
                        .deleteCookies("JSESSIONID"))
                .authorizeHttpRequests(authorize -> authorize
                        .requestMatchers(ACTUATOR_URLS).hasRole(ActuatorUsers.ACTUATOR_ROLE)
                        .requestMatchers(unprotectedUrls).permitAll()
                        .requestMatchers("/systemAdmin/**", "/authentication/**").hasAuthority(Roles.SystemRoles.SYSTEM_ADMIN.getAuthority())
                        .requestMatchers("/userAdmin/**").hasAuthority(Roles.UserRoles.USER_ADMIN.getAuthority())
                        .anyRequest().authenticated())
                .addFilterBefore(redirectFilter, SecurityContextHolderFilter.class)
                .addFilterAfter(new SessionExpiryHeaderFilter(), SecurityContextHolderFilter.class)
                // after the session management filter: a bearer request opens no session
                .addFilterBefore(new AddinBearerTokenFilter(context.getBean(AddinTokenService.class)), AuthorizationFilter.class)
                .addFilterBefore(samlMetadataFilter, UsernamePasswordAuthenticationFilter.class)
                .addFilterBefore(samlRequestFilter, UsernamePasswordAuthenticationFilter.class)
                .addFilterBefore(customSaml2WebSsoAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
                .addFilterAt(vtLoginFilter, UsernamePasswordAuthenticationFilter.class)
                .addFilterAfter(springExpiredSessionFilter, BasicAuthenticationFilter.class);
        return http.build();
    }

    /** Add-in calls authenticate with a bearer token, not a session cookie, so CSRF cannot apply. */
    static boolean hasBearerToken(HttpServletRequest request) {
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        return authorization != null && authorization.startsWith(BEARER_PREFIX);
    }

    private static Saml2AuthenticationRequestResolver lazyRequestResolver(ApplicationContext context) {
        ObjectProvider<Saml2AuthenticationRequestResolver> resolver =
                context.getBeanProvider(Saml2AuthenticationRequestResolver.class);
        // the resolver (and OpenSAML behind it) is only built for an authentication request
        RequestMatcher authenticate = PathPatternRequestMatcher.withDefaults().matcher("/saml2/authenticate/{registrationId}");
        return new Saml2AuthenticationRequestResolver() {
            @Override
            public <T extends AbstractSaml2AuthenticationRequest> T resolve(HttpServletRequest request) {
                return authenticate.matches(request) ? resolver.getObject().resolve(request) : null;
            }
        };
    }

    private static Saml2MetadataResolver lazyMetadataResolver() {
        return new Saml2MetadataResolver() {
            private Saml2MetadataResolver delegate;

            private synchronized Saml2MetadataResolver delegate() {
                if (delegate == null) {
                    delegate = new OpenSaml5MetadataResolver();
                }
                return delegate;
            }

            @Override
            public String resolve(RelyingPartyRegistration registration) {
                return delegate().resolve(registration);
            }

            @Override
            public String resolve(Iterable<RelyingPartyRegistration> registrations) {
                return delegate().resolve(registrations);
            }
        };
    }
}
