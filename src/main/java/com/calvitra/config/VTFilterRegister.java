/*
 * Creates servlet filter registrations for activity logging, request context, license checks, SSE
 * response headers and AUP gating, plus a separate authentication entry point filter bean. Each
 * filter instance is built with new inside its bean method, so its dependencies arrive as bean
 * method parameters rather than by injection into the filter. Registrations without URL patterns
 * fall back to Spring Boot's default of matching every request. No registration sets an order, so
 * the relative order of these filters is left to the container defaults.
 */
package com.calvitra.config;

import com.calvitra.aup.filter.AupApiGateFilter;
import com.calvitra.aup.service.AupAcceptanceService;
import com.calvitra.common.ContextManager;
import com.calvitra.common.SecurityContextHolderService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.license.repository.OnPremiseLicenseRepository;
import com.calvitra.ratelimiting.SSOBucketService;
import com.calvitra.session.SessionManager;
import com.calvitra.spring.AuthTypeUtils;
import com.calvitra.spring.filter.ActivityLogFilter;
import com.calvitra.spring.filter.ContextFilter;
import com.calvitra.spring.filter.LicenseCheckFilter;
import com.calvitra.spring.filter.VTAuthenticationEntryPointFilter;
import com.calvitra.sse.filter.SseResponseHeaderFilter;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;

@Configuration
public class VTFilterRegister {

	@Bean
	public FilterRegistrationBean<ActivityLogFilter> activityLogFilter(ContextManager contextManager, WorkspaceActivityService workspaceActivityService) {

		FilterRegistrationBean<ActivityLogFilter> registrationBean = new FilterRegistrationBean<>();

		// No URL patterns are added, so activity logging applies to every request.
		registrationBean.setFilter(new ActivityLogFilter(contextManager, workspaceActivityService));

		return registrationBean;
	}

	@Bean
	public FilterRegistrationBean<ContextFilter> contextFilter(ContextManager contextManager, SessionManager sessionManager,
	                                                           @Value("${spring.servlet.multipart.max-file-size}") String maxFileSize) {

		FilterRegistrationBean<ContextFilter> registrationBean = new FilterRegistrationBean<>();

		// The max-file-size value is passed as the raw property string, and the @Value has no
		// default, so startup fails if spring.servlet.multipart.max-file-size is undefined. Like
		// the activity filter, this one has no URL patterns and sees every request.
		registrationBean.setFilter(new ContextFilter(contextManager, sessionManager, maxFileSize));

		return registrationBean;
	}

	@Bean
	public FilterRegistrationBean<LicenseCheckFilter> licenseCheckFilter() {
		FilterRegistrationBean<LicenseCheckFilter> registrationBean = new FilterRegistrationBean<>();
		registrationBean.setFilter(new LicenseCheckFilter());
		// The license check is mapped to the single /info path only.
		registrationBean.addUrlPatterns("/info");
		return registrationBean;
	}

	@Bean
	public VTAuthenticationEntryPointFilter vtAuthenticationEntryPointFilter(
			@Qualifier("defaultLogin") LoginUrlAuthenticationEntryPoint vtLogin,
			AuthTypeUtils authTypeUtils,
			SSOBucketService ssoBucketService,
			SecurityContextHolderService securityContextHolderService,
			ObjectProvider<OnPremiseLicenseRepository> onPremiseLicenseRepository) {
		// getIfAvailable returns null when no OnPremiseLicenseRepository bean exists, so in that
		// deployment the filter is constructed with null.
		return new VTAuthenticationEntryPointFilter(vtLogin, authTypeUtils, ssoBucketService, securityContextHolderService,
				onPremiseLicenseRepository.getIfAvailable());
	}

	/**
	 * Registers {@link SseResponseHeaderFilter} on the streaming endpoints.
	 */
	@Bean
	public FilterRegistrationBean<SseResponseHeaderFilter> sseResponseHeaderFilter() {
		FilterRegistrationBean<SseResponseHeaderFilter> registration = new FilterRegistrationBean<>();
		registration.setFilter(new SseResponseHeaderFilter());
		registration.addUrlPatterns(
				"/api/proposal-outlines/stream/*",
				"/api/proposal-outlines/proposals/*/stream/*",
				"/api/v1/technical-alignment/analysis/stream/*",
				"/api/v1/technical-alignment/analysis/*/stream/*",
				"/api/v1/technical-alignment/prompt-testing/stream/*",
				"/document/queue/progress",
				"/document/queue/stream/*",
				"/visi/chat",
				"/visi/rag/chat",
				"/visi/graphics/stream",
				"/writing/rephrase",
				"/writing/simplify");
		return registration;
	}

	/**
	 * Servlet filter that enforces AUP acceptance for {@code /api/*} requests.
	 */
	@Bean
	public FilterRegistrationBean<AupApiGateFilter> aupApiGateFilterRegistration(
			AupAcceptanceService aupAcceptanceService) {
		FilterRegistrationBean<AupApiGateFilter> registration = new FilterRegistrationBean<>();
		registration.setFilter(new AupApiGateFilter(aupAcceptanceService));
		registration.addUrlPatterns("/api/*");
		// The explicit registration name distinguishes this filter from the default name derived
		// from its class.
		registration.setName("aupApiGateFilter");
		return registration;
	}

}
