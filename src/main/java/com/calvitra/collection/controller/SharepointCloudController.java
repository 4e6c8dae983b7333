/*
 * Serves the SharePoint connection of the current scope (the workspace in cloud mode, the
 * installation on premise): whether it is set up, its settings (read and saved by the scope's
 * administrator; the client secret is never sent back, and a save or test without one keeps the
 * saved secret), a test that signs the administrator in to Microsoft with the settings as entered,
 * the sign-in's callback, and whether the caller holds a SharePoint sign-in (the session's, or the
 * Word add-in's stored one). The test starts a TEST flow of SharepointOAuthFlowService and answers
 * the Microsoft authorization URL; the callback consumes the flow, redeems the code, keeps the
 * tokens in the session bound to the configuration they were issued for, and marks the test done.
 */
package com.calvitra.collection.controller;

import com.calvitra.collection.domain.EffectiveSharepointConfiguration;
import com.calvitra.collection.domain.SharepointSettings;
import com.calvitra.collection.exception.InvalidOAuthStateException;
import com.calvitra.collection.service.AddinSharepointTokenStore;
import com.calvitra.collection.service.ConnectorService;
import com.calvitra.collection.service.SharepointOAuthFlowService;
import com.calvitra.collection.service.SharepointPolicyScopeResolver;
import com.calvitra.collection.service.SharepointSettingsService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.SecurityContextHolderService;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.enums.Roles;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@RestController
@RequestMapping("/sharepoint")
@RequiredArgsConstructor
public class SharepointCloudController {

	/** Where Microsoft sends the signed-in browser back, unless the settings name another redirect URI. */
	static final String CALLBACK_PATH = "/sharepoint/callback";

	/** Session attribute holding the settings a test sign-in runs with until its callback. */
	static final String TEST_SETTINGS_ATTRIBUTE = "sharepointTestSettings";

	/** Session attribute the flow service reads as "a test callback completed". */
	static final String TEST_COMPLETED_ATTRIBUTE = "isAuthenticated";

	/** Where the browser returns after a test sign-in: the web app. */
	private static final String TEST_RETURN_URL = "/";

	private final SharepointSettingsService settingsService;
	private final SharepointPolicyScopeResolver scopeResolver;
	private final SharepointOAuthFlowService oAuthFlowService;
	private final ConnectorService connectorService;
	private final AddinSharepointTokenStore addinSharepointTokenStore;
	private final ContextManagerService contextManagerService;
	private final SecurityContextHolderService securityContextHolderService;

	@Value("${sharepoint.login.microsoft.url}")
	private String defaultLoginUrl;

	/** Whether SharePoint is set up (an application id saved) for the caller's scope. */
	@GetMapping("/enabled")
	public ResponseEntity<Map<String, Boolean>> isSharepointEnabled() {
		boolean enabled = settingsService.effectiveConfiguration(scopeResolver.currentScope(), defaultLoginUrl)
				.map(config -> config.clientId() != null && !config.clientId().isBlank())
				.orElse(false);
		return ResponseEntity.ok(Map.of("enabled", enabled));
	}

	@GetMapping("/settings")
	public ResponseEntity<SharepointSettings> getSharepointSettings() {
		requireAdmin();
		return ResponseEntity.ok(settingsService.settings(scopeResolver.currentScope())
				.map(SharepointCloudController::withoutSecret)
				.orElseGet(SharepointSettings::new));
	}

	@PutMapping("/settings")
	public ResponseEntity<SharepointSettings> updateSharepointSettings(@RequestBody SharepointSettings settings) {
		requireAdmin();
		SharepointSettings toSave = withSavedSecret(settings);
		settingsService.save(scopeResolver.currentScope(), toSave, contextManagerService.getContext().getUsername());
		return ResponseEntity.ok(withoutSecret(toSave));
	}

	/** Starts a test sign-in with the settings as entered and answers the Microsoft authorization URL to open. */
	@PostMapping("/settings/test")
	public ResponseEntity<Map<String, String>> testSharepointSettings(HttpServletRequest request,
			@RequestBody SharepointSettings settings) {
		requireAdmin();
		SharepointSettings candidate = withSavedSecret(settings);
		EffectiveSharepointConfiguration config = EffectiveSharepointConfiguration.from(candidate, defaultLoginUrl);
		if (config.clientId() == null || config.clientId().isBlank()) {
			throw new IllegalArgumentException("Enter the application (client) id.");
		}
		HttpSession session = request.getSession();
		String authorizationUrl = oAuthFlowService.withSessionLock(session, () -> {
			oAuthFlowService.startFlow(session, SharepointOAuthFlowService.Purpose.TEST, TEST_RETURN_URL,
					oAuthFlowService.fingerprintOf(candidate));
			session.setAttribute(TEST_SETTINGS_ATTRIBUTE, candidate);
			return connectorService.authorizationUrl(config, redirectUri(config, request));
		});
		return ResponseEntity.ok(Map.of("authorizationUrl", authorizationUrl));
	}

	/** Drops the sign-in a test left in the caller's session. */
	@DeleteMapping("/settings/test")
	public ResponseEntity<Void> removeSessionAuthAfterTest(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			oAuthFlowService.withSessionLock(session, () -> {
				oAuthFlowService.clearTokens(session);
				session.removeAttribute(TEST_COMPLETED_ATTRIBUTE);
				session.removeAttribute(TEST_SETTINGS_ATTRIBUTE);
				return null;
			});
		}
		return ResponseEntity.noContent().build();
	}

	/** Microsoft's redirect after the sign-in: redeems the code and returns the browser to the web app. */
	@GetMapping("/callback")
	public ResponseEntity<Void> completeSignIn(HttpServletRequest request) throws InvalidOAuthStateException {
		HttpSession session = request.getSession();
		InvalidOAuthStateException[] refused = new InvalidOAuthStateException[1];
		String returnUrl = oAuthFlowService.withSessionLock(session, () -> {
			try {
				return redeem(request, session);
			} catch (InvalidOAuthStateException e) {
				refused[0] = e;
				return null;
			}
		});
		if (refused[0] != null) {
			throw refused[0];
		}
		return ResponseEntity.status(302).location(URI.create(returnUrl)).build();
	}

	/** Whether the caller holds a SharePoint sign-in for the saved settings, and whether a test sign-in completed. */
	@GetMapping("/addin/authorization")
	public ResponseEntity<Map<String, Boolean>> checkSharepointAuthorization(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		boolean authorized = (session != null && oAuthFlowService.tokensAreBound(session))
				|| addinSharepointTokenStore.findActive(contextManagerService.getContext().getUsername(),
						contextManagerService.getContext().getWorkspaceId()).isPresent();
		return ResponseEntity.ok(Map.of("authorized", authorized,
				"testCompleted", session != null && oAuthFlowService.isTestCompleted(session)));
	}

	private String redeem(HttpServletRequest request, HttpSession session) throws InvalidOAuthStateException {
		// The flow is removed before anything else, so a replayed callback finds none.
		SharepointOAuthFlowService.Flow flow = oAuthFlowService.consumeFlow(request);
		if (oAuthFlowService.callbackFailed(request)) {
			throw new InvalidOAuthStateException("The SharePoint sign-in was not completed: "
					+ request.getParameter(SharepointOAuthFlowService.OAUTH_ERROR_PARAMETER));
		}
		SharepointSettings settings = flow.purpose() == SharepointOAuthFlowService.Purpose.TEST
				? (SharepointSettings) session.getAttribute(TEST_SETTINGS_ATTRIBUTE)
				: settingsService.settings(scopeResolver.currentScope()).orElse(null);
		EffectiveSharepointConfiguration config = EffectiveSharepointConfiguration.from(settings, defaultLoginUrl);
		AccessTokenResponse tokens = connectorService
				.exchangeAuthorizationCode(config, request.getParameter("code"), redirectUri(config, request))
				.orElseThrow(() -> new InvalidOAuthStateException("Microsoft refused the SharePoint sign-in"));
		connectorService.storeAuthorizationTokens(session, tokens);
		oAuthFlowService.bindTokens(session, flow.configurationFingerprint());
		if (flow.purpose() == SharepointOAuthFlowService.Purpose.TEST) {
			session.setAttribute(TEST_COMPLETED_ATTRIBUTE, true);
		}
		return flow.returnUrl();
	}

	/** The redirect URI the settings name, else this program's callback. */
	private static String redirectUri(EffectiveSharepointConfiguration config, HttpServletRequest request) {
		return config.redirectUri() != null && !config.redirectUri().isBlank()
				? config.redirectUri()
				: ServletUriComponentsBuilder.fromContextPath(request).path(CALLBACK_PATH).toUriString();
	}

	/** The scope's administrator: a workspace user admin in cloud mode, a system admin on premise. */
	private void requireAdmin() {
		boolean admin = scopeResolver.isCloudMode()
				? securityContextHolderService.hasUserRole(Roles.UserRoles.USER_ADMIN)
				: securityContextHolderService.hasSystemRole(Roles.SystemRoles.SYSTEM_ADMIN);
		if (!admin) {
			throw new AuthorizationDeniedException("SharePoint settings are managed by an administrator");
		}
	}

	/** The settings as sent, with the saved client secret when none was sent. */
	private SharepointSettings withSavedSecret(SharepointSettings settings) {
		if (settings.getClientSecret() != null && !settings.getClientSecret().isBlank()) {
			return settings;
		}
		String saved = settingsService.settings(scopeResolver.currentScope())
				.map(SharepointSettings::getClientSecret)
				.orElse(null);
		return new SharepointSettings(settings.getTenantId(), settings.getClientId(), saved,
				settings.getLoginUrl(), settings.getRedirectUri());
	}

	private static SharepointSettings withoutSecret(SharepointSettings settings) {
		return new SharepointSettings(settings.getTenantId(), settings.getClientId(), null,
				settings.getLoginUrl(), settings.getRedirectUri());
	}
}
