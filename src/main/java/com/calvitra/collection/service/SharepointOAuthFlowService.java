/*
 * Runs the SharePoint delegated sign-in for one browser session, with all state kept in
 * HttpSession attributes. startFlow records a Flow before the redirect to the provider. On the
 * callback, callbackFailed screens the provider response, then consumeFlow removes the Flow and
 * checks it. After a token exchange, bindTokens stamps the session with a binding string and a
 * fresh generation id. tokensAreBound later rebuilds that string from the saved settings, current
 * scope and user, and compares the two. withSessionLock serializes these steps per session id
 * through a reference-counted lock map shared by all requests.
 */
package com.calvitra.collection.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.collection.domain.EffectiveSharepointConfiguration;
import com.calvitra.collection.exception.InvalidOAuthStateException;
import com.calvitra.collection.exception.SharepointPolicyErrorCode;
import com.calvitra.collection.exception.SharepointPolicyException;
import com.calvitra.common.ContextManagerService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Owns SharePoint delegated sign-in orchestration.
 *
 * <p>The service stores one server-side flow in the session for each sign-in and consumes that
 * flow on the OAuth callback after checking its age, user, workspace scope and required role. It
 * also binds the delegated tokens in the session to the effective configuration, scope and user,
 * so tokens are not reused once any of these change. Session locks serialize work per browser
 * session without blocking other sessions.
 */
@Slf4j
@Service
public class SharepointOAuthFlowService {

	/** Session attribute holding the pending {@link Flow}. */
	public static final String FLOW_ATTRIBUTE = "sharepointOAuthFlow";

	/** Session attribute holding the configuration/scope/user binding of the session's SharePoint tokens. */
	public static final String TOKEN_BINDING_ATTRIBUTE = "sharepointTokenBinding";

	/** Session attribute holding a random generation id renewed whenever tokens are bound. */
	public static final String OAUTH_GENERATION_ATTRIBUTE = "sharepointOAuthGeneration";

	/** Provider callback parameter present when authorization is denied or fails upstream. */
	public static final String OAUTH_ERROR_PARAMETER = "error";

	/**
	 * Joins the three binding parts, so a binding reads "fingerprint|scopeKey|username", for
	 * example "f1|ws7|alice".
	 */
	private static final String BINDING_SEPARATOR = "|";

	/**
	 * consumeFlow rejects a flow only when issuedAt plus this is strictly before now: issued
	 * 12:00:00, a callback at 12:10:00 passes and one at 12:10:01 fails.
	 */
	private static final Duration DEFAULT_FLOW_VALIDITY = Duration.ofMinutes(10);
	/**
	 * Authority strings compared by requireRoleFor against the current Spring Security
	 * authentication.
	 */
	private static final String ROLE_USER = "ROLE_USER";
	private static final String ROLE_USER_ADMIN = "ROLE_USER_ADMIN";
	private static final String ROLE_SYSTEM_ADMIN = "ROLE_SYSTEM_ADMIN";

	/** Selects the post-callback effect and the role required to complete the sign-in. */
	public enum Purpose {
		/**
		 * TEST and ADMIN_ALLOWED_SITES need the admin role for the deployment mode; USER_BROWSE
		 * needs ROLE_USER or ROLE_SYSTEM_ADMIN.
		 */
		TEST,
		USER_BROWSE,
		ADMIN_ALLOWED_SITES
	}

	/**
	 * Server-side OAuth flow stored in the session. The session identity and timestamp determine
	 * whether the callback may consume it.
	 */
	public record Flow(
		Purpose purpose,
		String scopeKey,
		String username,
		String configurationFingerprint,
		Instant issuedAt,
		String returnUrl
	) implements Serializable {}

	private final SharepointSettingsService settingsService;
	private final SharepointPolicyScopeResolver scopeResolver;
	private final ContextManagerService contextManagerService;
	private final ObjectMapper objectMapper;
	private final String defaultLoginUrl;
	private final Clock clock;
	/**
	 * Keyed by session id; each entry counts the threads running or waiting under it and is
	 * removed when that count returns to zero.
	 */
	private final ConcurrentHashMap<String, SessionLock> sessionLocks = new ConcurrentHashMap<>();

	@Autowired
	public SharepointOAuthFlowService(
		SharepointSettingsService settingsService,
		SharepointPolicyScopeResolver scopeResolver,
		ContextManagerService contextManagerService,
		ObjectMapper objectMapper,
		@Value("${sharepoint.login.microsoft.url}") String defaultLoginUrl
	) {
		// Uses the UTC system clock, which drives flow issue times and expiry.
		this(settingsService, scopeResolver, contextManagerService, objectMapper, defaultLoginUrl, Clock.systemUTC());
	}

	/**
	 * Lets a fixed Clock be supplied so expiry can be controlled.
	 */
	SharepointOAuthFlowService(
		SharepointSettingsService settingsService,
		SharepointPolicyScopeResolver scopeResolver,
		ContextManagerService contextManagerService,
		ObjectMapper objectMapper,
		String defaultLoginUrl,
		Clock clock
	) {
		this.settingsService = settingsService;
		this.scopeResolver = scopeResolver;
		this.contextManagerService = contextManagerService;
		this.objectMapper = objectMapper;
		this.defaultLoginUrl = defaultLoginUrl;
		this.clock = clock;
	}

	/** Creates and stores a new flow for the authenticated installation/workspace/user. */
	public Flow startFlow(HttpSession session, Purpose purpose, String returnUrl, String configurationFingerprint) {
		// Scope key and username are captured now so consumeFlow can compare them with the values
		// current at callback time.
		Flow flow = new Flow(
			purpose,
			scopeResolver.currentScope().scopeKey(),
			contextManagerService.getContext().getUsername(),
			configurationFingerprint,
			clock.instant(),
			returnUrl
		);
		// Overwrites any earlier pending flow, so only the most recently started sign-in in this
		// session can complete.
		session.setAttribute(FLOW_ATTRIBUTE, flow);
		// Removing isAuthenticated means isTestCompleted reports false once a non-test sign-in
		// starts, even after an earlier test succeeded.
		if (purpose != Purpose.TEST) {
			session.removeAttribute("isAuthenticated");
			session.removeAttribute("settingsRedirect");
		}
		return flow;
	}

	/** Removes the flow before validating it, so callback replay cannot reuse it. */
	public Flow consumeFlow(HttpServletRequest request) throws InvalidOAuthStateException {
		HttpSession session = request.getSession();
		Object stored = session.getAttribute(FLOW_ATTRIBUTE);
		// Removed before any check, so a flow that fails validation is discarded too and the user
		// must start a new sign-in.
		session.removeAttribute(FLOW_ATTRIBUTE);
		// A missing attribute (null) also fails this instanceof test.
		if (!(stored instanceof Flow flow)) {
			throw new InvalidOAuthStateException("No SharePoint sign-in was started in this session");
		}
		// Checks run in order: expiry, user, workspace, role. The first failure is thrown.
		if (flow.issuedAt().plus(DEFAULT_FLOW_VALIDITY).isBefore(clock.instant())) {
			throw new InvalidOAuthStateException("The SharePoint sign-in has expired");
		}
		if (!flow.username().equals(contextManagerService.getContext().getUsername())) {
			throw new InvalidOAuthStateException("The SharePoint sign-in was started by a different user");
		}
		if (!flow.scopeKey().equals(scopeResolver.currentScope().scopeKey())) {
			throw new InvalidOAuthStateException("The SharePoint sign-in was started in a different workspace");
		}
		requireRoleFor(flow.purpose());
		return flow;
	}

	/**
	 * Returns true when the provider returned the callback error marker or no non-blank
	 * authorization code. In that case token exchange must not be attempted.
	 */
	public boolean callbackFailed(HttpServletRequest request) {
		String code = request.getParameter("code");
		// The error parameter wins even when a code is present; a code of only spaces also counts
		// as failure.
		return request.getParameter(OAUTH_ERROR_PARAMETER) != null || code == null || code.isBlank();
	}

	/** Fingerprint of the settings currently saved for this scope. */
	public Optional<String> savedConfigurationFingerprint() {
		// Empty when no record exists or its settings are null. Stored JSON that cannot be read
		// throws from parse instead of yielding empty.
		return settingsService.getSharepointSettingsRecord()
			.filter(record -> record.getSettings() != null)
			.map(record -> fingerprintOf(parse(record.getSettings().data())));
	}

	/** Fingerprint of a transient candidate settings object used by the test flow. */
	public String fingerprintOf(com.calvitra.collection.domain.SharepointSettings settings) {
		// Built from the effective configuration with the configured default login URL, the same
		// way saved settings are fingerprinted, so candidate and saved fingerprints are
		// comparable.
		return EffectiveSharepointConfiguration.from(settings, defaultLoginUrl).fingerprint();
	}

	/** Records the configuration represented by the tokens now in the session. */
	public void bindTokens(HttpSession session, String configurationFingerprint) {
		// Uses the caller's fingerprint, such as one for test-flow candidate settings, but the
		// scope and user current at this call.
		session.setAttribute(TOKEN_BINDING_ATTRIBUTE, bindingFor(configurationFingerprint));
		// A new random id on every bind lets callers tell that the tokens were re-bound since they
		// last read the generation.
		session.setAttribute(OAUTH_GENERATION_ATTRIBUTE, UUID.randomUUID().toString());
	}

	/** True only when the session's tokens are bound to the currently saved configuration, scope and user. */
	public boolean tokensAreBound(HttpSession session) {
		Object current = session.getAttribute(TOKEN_BINDING_ATTRIBUTE);
		// With no binding, saved settings are never read.
		if (current == null) {
			return false;
		}
		// False when no settings are saved. It is true only if fingerprint, scope and user all
		// still match, so saving changed settings or switching workspace makes it false.
		return savedConfigurationFingerprint()
			.map(this::bindingFor)
			.map(current::equals)
			.orElse(false);
	}

	/** Returns the binding for the currently saved configuration, if any. */
	public Optional<String> currentBinding() {
		return savedConfigurationFingerprint().map(this::bindingFor);
	}

	/**
	 * Scope and user are read at each call, so the same fingerprint yields different strings in
	 * different workspaces or for different users.
	 */
	private String bindingFor(String configurationFingerprint) {
		return configurationFingerprint + BINDING_SEPARATOR + scopeResolver.currentScope().scopeKey()
			+ BINDING_SEPARATOR + contextManagerService.getContext().getUsername();
	}

	/** Removes the SharePoint tokens, their binding and generation from the session. */
	public void clearTokens(HttpSession session) {
		// The tokens, binding and generation are cleared together, so tokensAreBound returns false
		// afterwards.
		session.removeAttribute("accessToken");
		session.removeAttribute("refreshToken");
		session.removeAttribute("expiresIn");
		session.removeAttribute(TOKEN_BINDING_ATTRIBUTE);
		session.removeAttribute(OAUTH_GENERATION_ATTRIBUTE);
	}

	/** Returns the raw session binding, if present. */
	public String binding(HttpSession session) {
		Object value = session.getAttribute(TOKEN_BINDING_ATTRIBUTE);
		return value == null ? null : value.toString();
	}

	/** Returns the current SharePoint OAuth generation for this session, if present. */
	public String generation(HttpSession session) {
		Object value = session.getAttribute(OAUTH_GENERATION_ATTRIBUTE);
		return value == null ? null : value.toString();
	}

	/** Indicates whether a test callback completed in the current session. */
	public boolean isTestCompleted(HttpSession session) {
		// Absent or non-Boolean values count as false.
		return Boolean.TRUE.equals(session.getAttribute("isAuthenticated"));
	}

	/**
	 * Serializes one browser session's SharePoint OAuth work. Entries are removed after the last
	 * waiting or running request leaves the lock, so session churn cannot leave stale lock objects
	 * behind.
	 */
	public <T> T withSessionLock(HttpSession session, Supplier<T> action) {
		String sessionId = session.getId();
		// compute runs atomically for this key, so creating or incrementing the entry cannot
		// interleave with its removal below. Counting happens before blocking, so a waiting thread
		// keeps the entry alive.
		SessionLock sharedLock = sessionLocks.compute(sessionId, (id, current) -> {
			SessionLock lock = current == null ? new SessionLock() : current;
			lock.holders++;
			return lock;
		});
		// Locked outside compute, so waiting here does not hold up the map.
		sharedLock.lock.lock();
		try {
			// The ReentrantLock lets a nested call on the same thread re-enter: holders goes to 2
			// and back to 1 and 0 as each call exits.
			return action.get();
		} finally {
			sharedLock.lock.unlock();
			// Unlock first, then decrement. The last holder drops the entry, and a later request
			// creates a new one.
			sessionLocks.computeIfPresent(sessionId, (id, current) -> {
				current.holders--;
				return current.holders == 0 ? null : current;
			});
		}
	}

	/** Enforces the role required by the purpose of the consumed flow. */
	private void requireRoleFor(Purpose purpose) throws InvalidOAuthStateException {
		// With no authentication the set is empty, so every purpose is refused.
		Set<String> roles = currentAuthorities();
		// The switch covers every Purpose with no default, so adding a constant without handling
		// it fails to compile.
		boolean allowed = switch (purpose) {
			case USER_BROWSE -> roles.contains(ROLE_USER) || roles.contains(ROLE_SYSTEM_ADMIN);
			// In cloud mode only ROLE_USER_ADMIN passes; otherwise only ROLE_SYSTEM_ADMIN does.
			case TEST, ADMIN_ALLOWED_SITES -> roles.contains(adminRoleForMode());
		};
		if (!allowed) {
			throw new InvalidOAuthStateException("The current user may not complete this SharePoint sign-in");
		}
	}

	private String adminRoleForMode() {
		return scopeResolver.isCloudMode()
			? ROLE_USER_ADMIN
			: ROLE_SYSTEM_ADMIN;
	}

	private static Set<String> currentAuthorities() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null) {
			return Set.of();
		}
		return authentication.getAuthorities().stream()
			.map(GrantedAuthority::getAuthority)
			.collect(Collectors.toSet());
	}

	/**
	 * A read failure becomes SHAREPOINT_POLICY_UNAVAILABLE and propagates out of
	 * savedConfigurationFingerprint, currentBinding and tokensAreBound.
	 */
	private com.calvitra.collection.domain.SharepointSettings parse(String json) {
		try {
			return objectMapper.readValue(json, com.calvitra.collection.domain.SharepointSettings.class);
		} catch (JsonProcessingException e) {
			throw new SharepointPolicyException(
				SharepointPolicyErrorCode.SHAREPOINT_POLICY_UNAVAILABLE,
				"Stored SharePoint settings could not be read",
				e
			);
		}
	}

	/**
	 * holders is changed only inside the map's compute callbacks for its key, which serialize
	 * those updates.
	 */
	private static final class SessionLock {
		private final ReentrantLock lock = new ReentrantLock();
		private int holders;
	}
}
