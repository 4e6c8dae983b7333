/*
 * Fetches SharePoint file content and hashes from Microsoft Graph and runs the OAuth
 * authorization-code and refresh-token grants. getDocument and getHash build a drive-item address
 * with itemUrl and call send. send issues the GET, refreshes once through refresh and
 * requestTokens on a 401, and returns the response with the tokens in force, so callers can
 * persist rotated ones. The sign-in side goes authorizationUrl, then exchangeAuthorizationCode,
 * then storeAuthorizationTokens. Both grants post to a token endpoint built from the
 * configuration's login URL and tenant.
 */
package com.calvitra.collection.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.collection.domain.EffectiveSharepointConfiguration;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.DocumentResponse;
import com.calvitra.docrepostarter.responses.HashResponse;
import com.calvitra.docrepostarter.responses.Site;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Reads SharePoint files through Microsoft Graph with a user's delegated tokens. A request the
 * access token is refused for (401) is retried once after refreshing the tokens with the scope's
 * SharePoint app settings; every response carries the tokens in force afterwards. Failures are
 * {@link ApiRequestException}s with the HTTP status. It also builds the sign-in's authorization
 * request and redeems its code at the Microsoft login endpoint, and keeps the tokens in the session.
 */
@Slf4j
@Service
public class ConnectorService {

	/**
	 * Session attribute keys shared by storeAuthorizationTokens and getAuthorizationTokens. Both
	 * must use the same names.
	 */
	static final String ACCESS_TOKEN_ATTRIBUTE = "accessToken";
	static final String REFRESH_TOKEN_ATTRIBUTE = "refreshToken";
	static final String EXPIRES_IN_ATTRIBUTE = "expiresIn";
	/**
	 * Sent in both the authorize request and every token grant. offline_access asks for a refresh
	 * token; .default asks for the app's configured Graph permissions.
	 */
	private static final String GRAPH_SCOPE = "offline_access https://graph.microsoft.com/.default";

	private final SharepointSettingsService settingsService;
	private final SharepointPolicyScopeResolver scopeResolver;
	private final ObjectMapper objectMapper;
	private final String graphUrl;
	private final String defaultLoginUrl;
	/**
	 * One client serves both Graph and token calls. Redirects are followed, which the Graph
	 * content endpoint uses to hand out the actual download location.
	 */
	private final HttpClient httpClient = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(20))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	public ConnectorService(SharepointSettingsService settingsService,
			SharepointPolicyScopeResolver scopeResolver,
			ObjectMapper objectMapper,
			@Value("${sharepoint.graph.url:https://graph.microsoft.com/v1.0}") String graphUrl,
			@Value("${sharepoint.login.microsoft.url}") String defaultLoginUrl) {
		this.settingsService = settingsService;
		this.scopeResolver = scopeResolver;
		this.objectMapper = objectMapper;
		// Strips one trailing slash so the later "/sites/..." append does not double it. For
		// example, a base ending in "v1.0/" becomes one ending in "v1.0".
		this.graphUrl = graphUrl.endsWith("/") ? graphUrl.substring(0, graphUrl.length() - 1) : graphUrl;
		this.defaultLoginUrl = defaultLoginUrl;
	}

	/** The SharePoint tokens stored in the user's session by the sign-in; fields are null when there are none. */
	public AccessTokenResponse getAuthorizationTokens(HttpSession session) {
		// Without a session an empty response is returned, so callers see null tokens rather than
		// a null object.
		if (session == null) {
			return new AccessTokenResponse();
		}
		return new AccessTokenResponse(
				asString(session.getAttribute(ACCESS_TOKEN_ATTRIBUTE)),
				asString(session.getAttribute(REFRESH_TOKEN_ATTRIBUTE)),
				asString(session.getAttribute(EXPIRES_IN_ATTRIBUTE)));
	}

	/** The content of the file at {@code filePath} (relative to the site's default library). */
	public DocumentResponse getDocument(String filePath, Site site, String accessToken, String refreshToken) {
		// The expiry is not known here, so the token holder passed to send carries null for it.
		String url = itemUrl(filePath, site) + "/content";
		Exchange exchange = send(url, new AccessTokenResponse(accessToken, refreshToken, null), HttpResponse.BodyHandlers.ofByteArray());
		return new DocumentResponse(exchange.response().body(), exchange.tokens());
	}

	/** The file's current content hash as Graph reports it (SHA-256 when available, else QuickXorHash). */
	public HashResponse getHash(String filePath, Site site, String accessToken, String refreshToken) {
		// $select trims the item JSON to id, name and the file facet, which holds file.hashes.
		String url = itemUrl(filePath, site) + "?$select=id,name,file";
		Exchange exchange = send(url, new AccessTokenResponse(accessToken, refreshToken, null), HttpResponse.BodyHandlers.ofByteArray());
		try {
			JsonNode hashes = objectMapper.readTree(exchange.response().body()).path("file").path("hashes");
			// sha256Hash is preferred and quickXorHash is the fallback. A stored hash of one kind
			// will not match a hash of the other kind.
			String hash = hashes.hasNonNull("sha256Hash") ? hashes.get("sha256Hash").asText()
					: hashes.hasNonNull("quickXorHash") ? hashes.get("quickXorHash").asText() : null;
			// An item without hashes, such as one with no file facet, throws here with the 2xx
			// status that send accepted.
			if (hash == null) {
				throw new ApiRequestException(exchange.response().statusCode(), "SharePoint reported no hash for the file");
			}
			return new HashResponse(hash, exchange.tokens());
		} catch (IOException e) {
			// Unparseable JSON is also reported with the successful status, wrapping the parse
			// error.
			throw new ApiRequestException(exchange.response().statusCode(), "SharePoint returned an unreadable item", e);
		}
	}

	private String itemUrl(String filePath, Site site) {
		// Host name and file path are required. A missing or blank site path addresses the host's
		// root site.
		if (site == null || site.getHostName() == null || filePath == null) {
			throw new ApiRequestException(400, "The SharePoint file location is incomplete");
		}
		String sitePath = site.getSitePath() == null ? "" : site.getSitePath();
		// Graph addresses a site by path as host:path:. For example, host h with site path
		// "/sites/Team" gives "h:/sites/Team:", and the bare host is used when the path is blank.
		String siteRef = sitePath.isBlank() ? site.getHostName() : site.getHostName() + ":" + encodePath(sitePath) + ":";
		// One leading slash is dropped because the path follows "root:/". For example, "/Docs/a
		// b.docx" becomes "Docs/a b.docx", then "Docs/a%20b.docx" after encoding.
		String path = filePath.startsWith("/") ? filePath.substring(1) : filePath;
		return graphUrl + "/sites/" + siteRef + "/drive/root:/" + encodePath(path) + ":";
	}

	/**
	 * Pairs the response with the tokens of the attempt that produced it. These differ from the
	 * input only after a successful refresh.
	 */
	private record Exchange(HttpResponse<byte[]> response, AccessTokenResponse tokens) {
	}

	private Exchange send(String url, AccessTokenResponse tokens, HttpResponse.BodyHandler<byte[]> handler) {
		// A missing access token fails at once with 401, without sending a request or trying a
		// refresh.
		if (tokens.getAccessToken() == null) {
			throw new ApiRequestException(401, "No SharePoint sign-in");
		}
		HttpResponse<byte[]> response = get(url, tokens.getAccessToken(), handler);
		AccessTokenResponse current = tokens;
		// Only a 401 with a refresh token present triggers one refresh and one retry. A failed
		// refresh keeps the first 401, and a second 401 is not retried again; both reach the
		// status check below.
		if (response.statusCode() == 401 && tokens.getRefreshToken() != null) {
			Optional<AccessTokenResponse> refreshed = refresh(tokens.getRefreshToken());
			if (refreshed.isPresent()) {
				current = refreshed.get();
				response = get(url, current.getAccessToken(), handler);
			}
		}
		// Any non-2xx status, including that of the retry, becomes an ApiRequestException carrying
		// that status.
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			throw new ApiRequestException(response.statusCode(), "SharePoint request failed with HTTP " + response.statusCode());
		}
		return new Exchange(response, current);
	}

	private HttpResponse<byte[]> get(String url, String accessToken, HttpResponse.BodyHandler<byte[]> handler) {
		// The five-minute request timeout leaves room for large downloads. Connecting still uses
		// the client's 20-second timeout.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofMinutes(5))
				.header("Authorization", "Bearer " + accessToken)
				.GET()
				.build();
		try {
			return httpClient.send(request, handler);
		} catch (IOException e) {
			// Network failures use status 0, which sets them apart from HTTP error statuses.
			throw new ApiRequestException(0, "SharePoint could not be reached: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread still sees the interruption after
			// the exception.
			Thread.currentThread().interrupt();
			throw new ApiRequestException(0, "Interrupted while reading from SharePoint", e);
		}
	}

	/** Stores the delegated tokens of the user's sign-in in the session, where {@link #getAuthorizationTokens} reads them. */
	public void storeAuthorizationTokens(HttpSession session, AccessTokenResponse tokens) {
		// Under the servlet API, setting a null value removes the attribute, so a missing token
		// reads back as null.
		session.setAttribute(ACCESS_TOKEN_ATTRIBUTE, tokens.getAccessToken());
		session.setAttribute(REFRESH_TOKEN_ATTRIBUTE, tokens.getRefreshToken());
		session.setAttribute(EXPIRES_IN_ATTRIBUTE, tokens.getExpiresIn());
	}

	/** The OAuth authorization request URL of a delegated sign-in with the given app settings. */
	public String authorizationUrl(EffectiveSharepointConfiguration config, String redirectUri) {
		// Uses the same tenant endpoint base as the token request, with every parameter
		// URL-encoded. response_mode=query returns the code as a query parameter on redirectUri.
		return tokenEndpointBase(config) + "/authorize?client_id=" + URLEncoder.encode(config.clientId(), StandardCharsets.UTF_8)
				+ "&response_type=code&response_mode=query&redirect_uri=" + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8)
				+ "&scope=" + URLEncoder.encode(GRAPH_SCOPE, StandardCharsets.UTF_8);
	}

	/** Redeems the authorization code of a delegated sign-in for tokens; empty when the code is refused. */
	public Optional<AccessTokenResponse> exchangeAuthorizationCode(EffectiveSharepointConfiguration config, String code, String redirectUri) {
		// redirectUri must equal the one sent in authorizationUrl, because the token endpoint
		// checks it against the authorize request.
		Map<String, String> form = new java.util.LinkedHashMap<>();
		form.put("grant_type", "authorization_code");
		form.put("code", code);
		form.put("redirect_uri", redirectUri);
		// There is no earlier refresh token to keep, so a response without one yields a null
		// refresh token.
		return requestTokens(config, form, null);
	}

	/** New tokens from the refresh token, when the scope has SharePoint app settings. */
	private Optional<AccessTokenResponse> refresh(String refreshToken) {
		Optional<EffectiveSharepointConfiguration> configuration;
		try {
			// Settings come from the current request's policy scope. A runtime failure while
			// reading them means no refresh, and send then reports the original 401.
			configuration = settingsService.effectiveConfiguration(scopeResolver.currentScope(), defaultLoginUrl);
		} catch (RuntimeException e) {
			log.debug("No SharePoint settings to refresh tokens with: {}", e.getMessage());
			return Optional.empty();
		}
		if (configuration.isEmpty()) {
			return Optional.empty();
		}
		Map<String, String> form = new java.util.LinkedHashMap<>();
		form.put("grant_type", "refresh_token");
		form.put("refresh_token", refreshToken);
		// The old refresh token is passed in so it is kept when the response issues no new one.
		return requestTokens(configuration.get(), form, refreshToken);
	}

	private static String tokenEndpointBase(EffectiveSharepointConfiguration config) {
		// A null or blank tenant falls back to the "common" authority. For example, login URL L
		// and tenant t give "L/t/oauth2/v2.0".
		String tenant = config.tenantId() == null || config.tenantId().isBlank() ? "common" : config.tenantId();
		return config.loginUrl() + "/" + tenant + "/oauth2/v2.0";
	}

	/** Posts a token request with the app's credentials; a response without a refresh token keeps {@code refreshToken}. */
	private Optional<AccessTokenResponse> requestTokens(EffectiveSharepointConfiguration config, Map<String, String> grant, String refreshToken) {
		// Without a client id or login URL no request can be built, so the grant is treated as
		// refused.
		if (config.clientId() == null || config.loginUrl() == null) {
			return Optional.empty();
		}
		// Copies the grant so the credentials and scope added next do not change the caller's map.
		Map<String, String> form = new java.util.LinkedHashMap<>(grant);
		form.put("client_id", config.clientId());
		// client_secret is sent only when the configuration has one.
		if (config.clientSecret() != null) {
			form.put("client_secret", config.clientSecret());
		}
		form.put("scope", GRAPH_SCOPE);
		// Each key and value is URL-encoded and the pairs are joined with "&" in the
		// LinkedHashMap's insertion order.
		String body = form.entrySet().stream()
				.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		HttpRequest request = HttpRequest.newBuilder(URI.create(tokenEndpointBase(config) + "/token"))
				.timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body))
				.build();
		try {
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			// Any status other than 200 counts as a refusal. Only the grant type and status are
			// logged, and the result is empty.
			if (response.statusCode() != 200) {
				log.info("SharePoint token request ({}) refused with HTTP {}", grant.get("grant_type"), response.statusCode());
				return Optional.empty();
			}
			JsonNode json = objectMapper.readTree(response.body());
			// A missing access_token becomes null through asText(null), and expires_in is kept as
			// text or null.
			return Optional.of(new AccessTokenResponse(
					json.path("access_token").asText(null),
					json.hasNonNull("refresh_token") ? json.get("refresh_token").asText() : refreshToken,
					json.hasNonNull("expires_in") ? json.get("expires_in").asText() : null));
		} catch (IOException e) {
			log.info("SharePoint token request failed: {}", e.getMessage());
			return Optional.empty();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Optional.empty();
		}
	}

	private static String encodePath(String path) {
		// Each segment is encoded separately so slashes stay separators. URLEncoder writes a space
		// as "+", which a URL path reads literally, so it is changed to "%20". The -1 limit keeps
		// empty segments, such as the one after a trailing slash.
		return Arrays.stream(path.split("/", -1))
				.map(segment -> URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"))
				.collect(Collectors.joining("/"));
	}

	private static String asString(Object value) {
		return value == null ? null : value.toString();
	}
}
