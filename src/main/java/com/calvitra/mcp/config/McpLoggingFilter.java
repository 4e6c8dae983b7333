/*
 * Wraps every request under /mcp and the client registration path, tags it with a random request
 * id and the MCP activity source, and runs the rest of the chain. When mcp.debugging is on, it
 * caches the request body up to a size limit and logs redacted start and end summaries. When
 * mcp.auditing is on, it writes one McpAudit row per authenticated or registration request after
 * the chain completes. The authentication is read from the security context before the chain runs,
 * so the filter must sit after bearer-token authentication or every MCP call looks anonymous. The
 * response is buffered only for debugging of non-event-stream calls, and is then copied to the
 * client only in the final step.
 */
package com.calvitra.mcp.config;

import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.documentstore.db.tables.pojos.McpAudit;
import com.calvitra.mcp.service.McpAuditService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * Logs MCP transport traffic and records MCP audit events.
 *
 * <p>Debugging is controlled by {@code mcp.debugging}. Audit persistence is controlled
 * independently by {@code mcp.auditing}. Audit records hold request lifecycle metadata
 * only. Debug logging redacts authorization headers, cookies, sensitive query parameters
 * and sensitive body fields.</p>
 *
 * @see McpConfig
 */
@Slf4j
@RequiredArgsConstructor
public class McpLoggingFilter extends OncePerRequestFilter {
	/**
	 * 16384 bytes limits both the cached request body and the logged slice of the response body.
	 */
	private static final int MAX_DEBUG_BODY_BYTES = 16 * 1024;
	/**
	 * The same id is written to the audit record and to both debug log blocks, so a log entry can
	 * be matched to its audit row.
	 */
	private static final String REQUEST_ID_ATTRIBUTE = "mcp-request-id";
	static final String CLIENT_REGISTRATION_PATH = "/connect/register";

	private final McpAuditService auditService;

	/**
	 * Both flags are injected into fields after construction, so they are set only when Spring
	 * manages the instance. Debugging defaults to off and auditing to on.
	 */
	@Value("${mcp.debugging:false}")
	private boolean debuggingEnabled;

	@Value("${mcp.auditing:true}")
	private boolean auditingEnabled;

	@Override
	protected boolean shouldNotFilter(final HttpServletRequest request) {
		final String uri = request.getRequestURI();
		// For example, "/mcp/tools" and "/connect/register" are filtered, while
		// "/connect/register/x", "/api/x" and a null URI are skipped.
		return uri == null || (!uri.startsWith("/mcp") && !CLIENT_REGISTRATION_PATH.equals(uri));
	}

	@Override
	protected void doFilterInternal(
			final HttpServletRequest request,
			final HttpServletResponse response,
			final FilterChain filterChain) throws ServletException, IOException {
		final long startedAtMillis = System.currentTimeMillis();
		final String requestId = UUID.randomUUID().toString();
		// Only debug mode caches the body, and multipart uploads are never cached. The wrapper
		// records bytes only as downstream code reads them, so the logged body is whatever was
		// consumed.
		final HttpServletRequest chainRequest = debuggingEnabled && !isMultipart(request)
				? new ContentCachingRequestWrapper(request, MAX_DEBUG_BODY_BYTES)
				: request;
		// The attribute is set on the original request, and the wrapper delegates attribute
		// lookups to it, so chainRequest sees it as well.
		request.setAttribute(REQUEST_ID_ATTRIBUTE, requestId);
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (debuggingEnabled) {
			logRequestStart(chainRequest, authentication);
		}
		Throwable requestFailure = null;
		// The response is wrapped only in debug mode and never for event streams, since a wrapped
		// body stays in memory until copyBodyToResponse runs.
		final String accept = request.getHeader(HttpHeaders.ACCEPT);
		final ContentCachingResponseWrapper wrappedResponse = debuggingEnabled
				&& (accept == null || !accept.toLowerCase().contains("text/event-stream"))
				? new ContentCachingResponseWrapper(response)
				: null;
		request.setAttribute("activity.request.source", ActivitySourceType.MCP);
		try {
			filterChain.doFilter(chainRequest, wrappedResponse != null ? wrappedResponse : response);
		} catch (final IOException | ServletException | RuntimeException e) {
			requestFailure = e;
			throw e;
		} finally {
			final long completedAtMillis = System.currentTimeMillis();
			final long elapsedMillis = completedAtMillis - startedAtMillis;
			if (debuggingEnabled) {
				logRequestCompletion(chainRequest,
						wrappedResponse != null ? wrappedResponse : new ContentCachingResponseWrapper(response),
						elapsedMillis, requestFailure);
			}
			if (auditingEnabled) {
				recordAudit(chainRequest, response, authentication, startedAtMillis, requestFailure);
			}
			// This must stay last, because without it the client receives an empty body and
			// everything written stays in the wrapper's buffer.
			if (wrappedResponse != null) {
				wrappedResponse.copyBodyToResponse();
			}
		}
	}

	private void recordAudit(final HttpServletRequest request,
			final HttpServletResponse response,
			final Authentication authentication,
			final long createdAtMillis,
			final Throwable requestFailure) throws ServletException {
		final boolean authenticated = authentication instanceof JwtAuthenticationToken jwtAuthentication
				&& jwtAuthentication.isAuthenticated();
		// Anonymous calls are skipped, except registration, which a client makes before it holds a
		// token and which is audited with null principal, client and scope.
		if (!authenticated && !CLIENT_REGISTRATION_PATH.equals(request.getRequestURI())) {
			return;
		}

		final Jwt jwt = authenticated ? ((JwtAuthenticationToken) authentication).getToken() : null;
		final String principalUsername = authenticated ? authentication.getName() : null;
		final String clientId = jwt == null ? null : findClientId(jwt);
		final String scope = jwt == null ? null : findScope(jwt);
		// Any exception from the chain is recorded as status 500, whatever status the response
		// held at that moment.
		final int status = requestFailure == null ? response.getStatus() : 500;
		final String outcome = determineOutcome(status, requestFailure);

		final McpAudit audit = new McpAudit();
		final Object requestId = request.getAttribute(REQUEST_ID_ATTRIBUTE);
		audit.setRequestId(requestId == null ? null : requestId.toString());
		audit.setPrincipalUsername(principalUsername);
		audit.setClientId(clientId);
		audit.setScope(scope);
		audit.setHttpMethod(request.getMethod());
		audit.setEndpoint(request.getRequestURI());
		audit.setHttpStatus(status);
		audit.setOutcome(outcome);
		audit.setCreatedAtMillis(createdAtMillis);

		try {
			// A persistence failure fails the request with a ServletException, so auditing cannot
			// be skipped silently.
			auditService.record(audit);
		} catch (final RuntimeException e) {
			throw new ServletException("Failed to persist MCP audit event", e);
		}
	}

	private String determineOutcome(final int status, final Throwable failure) {
		// For example, an exception gives "SERVER_ERROR 500", status 503 gives "SERVER_ERROR 503",
		// 404 gives "REQUEST_ERROR", and 302 gives "SUCCESS". Only the server-error outcome
		// carries the status.
		if (failure != null || status >= 500) {
			return "SERVER_ERROR " + status;
		}
		if (status >= 400) {
			return "REQUEST_ERROR";
		}
		return "SUCCESS";
	}

	private String findClientId(final Jwt jwt) {
		// client_id is the claim McpConfig's token customizer writes; azp is the fallback for
		// tokens without it.
		final String clientId = jwt.getClaimAsString("client_id");
		return clientId != null ? clientId : jwt.getClaimAsString("azp");
	}

	private String findScope(final Jwt jwt) {
		final String scope = jwt.getClaimAsString("scope");
		if (scope != null) {
			return scope;
		}
		// A list such as ["a", "b"] in scp becomes "a b", the same shape as the space-delimited
		// scope string.
		final List<String> scopes = jwt.getClaimAsStringList("scp");
		return scopes == null ? null : String.join(" ", scopes);
	}

	private void logRequestStart(final HttpServletRequest request, final Authentication authentication) {
		// Both the container's own request id and this filter's UUID are logged. The Authorization
		// header appears only as a presence flag and an authPrefix summary.
		log.info("""
						===== MCP REQUEST START =====>>>>> {} - {}
						    method={}
						    uri={}
						    query={}
						    remoteAddress={}
						    scheme={}
						    host={}
						    contentType={}
						    accept={}
						    authorizationPresent={}
						    authorizationPrefix={}
						    mcpSessionId={}
						    userAgent={}
						    headers={}
						===== MCP REQUEST START =====
						""",
				request.getRequestId(),
				request.getAttribute(REQUEST_ID_ATTRIBUTE),
				request.getMethod(),
				request.getRequestURI(),
				safeQueryString(request),
				request.getRemoteAddr(),
				request.getScheme(),
				request.getHeader(HttpHeaders.HOST),
				request.getContentType(),
				request.getHeader(HttpHeaders.ACCEPT),
				request.getHeader(HttpHeaders.AUTHORIZATION) != null,
				authPrefix(request.getHeader(HttpHeaders.AUTHORIZATION)),
				request.getHeader("Mcp-Session-Id"),
				request.getHeader(HttpHeaders.USER_AGENT),
				headers(request)
		);
		logAuthentication(authentication);
	}

	private void logRequestCompletion(final HttpServletRequest request,
			final ContentCachingResponseWrapper response,
			final long elapsedMillis,
			final Throwable failure) {
		final String requestBody;
		// Multipart bodies were never cached, so only the declared length is reported.
		if (isMultipart(request)) {
			requestBody = "[multipart body omitted, contentLength=" + request.getContentLength() + "]";
		} else if (request instanceof ContentCachingRequestWrapper wrapper) {
			requestBody = cachedBody(wrapper);
		} else {
			requestBody = null;
		}
		final String responseBody;
		if (isSupportDownloadEndpoint(request)) {
			responseBody = "[MCP support download response body omitted]";
		} else {
			final byte[] bytes = response.getContentAsByteArray();
			// Only the first 16384 bytes are decoded. A multi-byte character cut at the boundary
			// decodes as a replacement character.
			final String rawResponseBody = new String(bytes, 0, Math.min(bytes.length, MAX_DEBUG_BODY_BYTES),
					StandardCharsets.UTF_8);
			responseBody = safeBody(rawResponseBody);
		}
		log.info("""
						===== MCP REQUEST END =====>>>>> {} - {}
						    method={}
						    uri={}
						    status={}
						    elapsedMillis={}
						    responseContentType={}
						    mcpSessionIdResponse={}
						    wwwAuthenticate={}
						    failureType={}
						    requestBody={}
						    responseBody={}
						===== MCP REQUEST END =====
						""",
				request.getRequestId(),
				request.getAttribute(REQUEST_ID_ATTRIBUTE),
				request.getMethod(),
				request.getRequestURI(),
				response.getStatus(),
				elapsedMillis,
				response.getContentType(),
				response.getHeader("Mcp-Session-Id"),
				response.getHeader(HttpHeaders.WWW_AUTHENTICATE),
				failure == null ? null : failure.getClass().getName(),
				requestBody,
				responseBody
		);
	}

	private void logAuthentication(final Authentication authentication) {
		if (authentication == null) {
			log.info("MCP authentication: none");
			return;
		}
		log.info("MCP authentication: type={}, name={}, authenticated={}, authorities={}",
				authentication.getClass().getName(),
				authentication.getName(),
				authentication.isAuthenticated(),
				authentication.getAuthorities());
		// The JWT block logs claims only, never the encoded token.
		if (authentication instanceof final JwtAuthenticationToken jwtAuthentication) {
			final Jwt jwt = jwtAuthentication.getToken();
			log.info("""
							MCP JWT:
							issuer={}
							subject={}
							audience={}
							scope={}
							expiresAt={}
							issuedAt={}
							clientId={}
							""",
					jwt.getIssuer(),
					jwt.getSubject(),
					jwt.getAudience(),
					findScope(jwt),
					jwt.getExpiresAt(),
					jwt.getIssuedAt(),
					findClientId(jwt));
		}
	}

	private boolean isMultipart(final HttpServletRequest request) {
		final String contentType = request.getContentType();
		// Lowercasing makes the match case-insensitive, so "Multipart/Form-Data" is also treated
		// as multipart.
		return contentType != null && contentType.toLowerCase().startsWith("multipart/");
	}

	private boolean isSupportDownloadEndpoint(final HttpServletRequest request) {
		return "/mcp/support/report-download".equals(request.getRequestURI());
	}

	private String cachedBody(final ContentCachingRequestWrapper wrapper) {
		final byte[] body = wrapper.getContentAsByteArray();
		// Nothing was read or cached, so there is nothing to redact.
		if (body.length == 0) {
			return "";
		}
		final String rawBody = new String(body, 0, Math.min(body.length, MAX_DEBUG_BODY_BYTES), StandardCharsets.UTF_8);
		return safeBody(rawBody);
	}

	private String headers(final HttpServletRequest request) {
		// getHeader returns only the first value, so repeated headers show one value each.
		return Collections.list(request.getHeaderNames()).stream()
				.map(name -> name + "=" + safeHeader(name, request.getHeader(name)))
				.collect(Collectors.joining(", "));
	}

	private String safeHeader(final String name, final String value) {
		if (value == null) {
			return null;
		}
		if (HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name)) {
			return authPrefix(value);
		}

		final String lowerName = name.toLowerCase();
		// Cookie and Set-Cookie, and any header whose name matches isSensitiveName, have their
		// values hidden completely.
		if (isSensitiveName(name) || lowerName.contains("cookie")) {
			return "[redacted]";
		}

		return value;
	}

	private String safeQueryString(final HttpServletRequest request) {
		// The parameter map is used rather than the raw query string, so values are decoded and
		// any form-encoded body parameters appear too.
		if (request.getParameterMap().isEmpty()) {
			return null;
		}
		return request.getParameterMap().entrySet().stream()
				.map(entry -> entry.getKey() + "=" + safeQueryParameter(entry.getKey(), entry.getValue()))
				.collect(Collectors.joining("&"));
	}

	private String safeQueryParameter(final String name, final String[] values) {
		if (values == null || values.length == 0) {
			return "";
		}
		if (isSensitiveName(name)) {
			return "[redacted]";
		}
		return String.join(",", values);
	}

	private boolean isSensitiveName(final String name) {
		if (name == null) {
			return false;
		}
		final String lowerName = name.toLowerCase();
		// "token" and "authorization" must match the whole name; the rest match anywhere. So
		// "db_password" is redacted but "mytoken" is not.
		return lowerName.equals("token")
				|| lowerName.equals("authorization")
				|| lowerName.contains("secret")
				|| lowerName.contains("password")
				|| lowerName.contains("passwd")
				|| lowerName.contains("credential")
				|| lowerName.contains("api_key")
				|| lowerName.contains("apikey")
				|| lowerName.contains("access_key")
				|| lowerName.contains("private_key")
				|| lowerName.contains("client_secret")
				|| lowerName.contains("refresh_token")
				|| lowerName.contains("access_token");
	}

	private String authPrefix(final String value) {
		if (value == null) {
			return null;
		}
		final int space = value.indexOf(' ');
		// A space at index 0 or no space gives "unknown". For example, "Bearer abc" gives "[Bearer
		// credential present, length=10]".
		final String scheme = space > 0 ? value.substring(0, space) : "unknown";
		return "[" + scheme + " credential present, length=" + value.length() + "]";
	}

	private String safeBody(final String body) {
		if (body == null || body.isBlank()) {
			return body;
		}

		String result = body;
		// The match is case-insensitive and by substring, so "secret" also covers names like
		// "clientSecret". Only quoted values are redacted, so numbers and other unquoted values
		// stay visible.
		final String[] sensitiveFields = {
				"uploadToken",
				"downloadToken",
				"access_token",
				"refresh_token",
				"client_secret",
				"clientSecret",
				"password",
				"passwd",
				"secret",
				"apiKey",
				"api_key",
				"privateKey",
				"private_key",
				"credential"
		};

		for (final String field : sensitiveFields) {
			result = redactJsonField(result, field);
		}

		return result;
	}

	private String redactJsonField(final String value, final String field) {
		// For example, {"userPassword":"abc"} becomes {"userPassword":"[redacted]"}. The optional
		// leading quote lets the field match inside a longer key. The forms password='x' and
		// password = "x" are covered as well.
		final String regex = "(?i)([\"']?" + Pattern.quote(field) + "[\"']?\\s*[:=]\\s*[\"'])([^\"']*)([\"'])";
		return value.replaceAll(regex, "$1[redacted]$3");
	}
}
