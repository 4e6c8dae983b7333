/*
 * Issues and checks the short-lived JWTs that authorize MCP support chunk uploads and report
 * downloads. Minting builds the shared claims in baseClaims, adds the upload or download binding
 * claims, and signs with the first key of McpSigningService's JWK set. validate fetches that same
 * first key, verifies the signature, and then checks audience, expiry, capability and token id in
 * that order. createDownloadUrl also stores a server-side session keyed by the token id, which
 * callers compare with the token's claims. A scheduled job purges expired token rows, and both
 * public URLs are built from mcp.external-base-url with trailing slashes removed.
 */
package com.calvitra.mcp.service;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.dto.McpDownloadSession;
import com.calvitra.mcp.dto.McpUploadSession;
import com.calvitra.mcp.enums.McpSupportCapability;
import com.calvitra.mcp.enums.McpSupportToken;
import com.calvitra.mcp.exception.McpInvalidContextException;
import com.calvitra.mcp.repository.McpSupportTokenRepository;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Service;

/**
 * Mints and validates derived, short-lived, capability-restricted MCP support tokens.
 *
 * <p>A support token is a separate RS256 JWT — signed with the key from
 * {@link McpSigningService} — carrying a specific upload session ({@code fileUploadId} +
 * {@code expectedChunks}) or a report id for a download, on top of the standard base claims
 * ({@code aud} = {@value #MCP_SUPPORT_AUDIENCE}, {@code sub}, {@code jti}, {@code capability}).
 */
@Service
@RequiredArgsConstructor
@ConditionalOnMcpEnabled
public class McpSupportTokenService {

    public static final String CHUNK_UPLOAD_PATH = "/mcp/support/upload/chunk";
    public static final String MCP_SUPPORT_AUDIENCE = "vt-mcp-support";
    private static final String CAPABILITY_CLAIM = "capability";
    private static final String FILE_UPLOAD_ID_CLAIM = "fileUploadId";
    private static final String EXPECTED_CHUNKS_CLAIM = "expectedChunks";
    private static final String REPORT_ID_CLAIM = "reportId";
    private static final String DOWNLOAD_PATH = "/mcp/support/report-download";
    /**
     * The same duration sets both the download token's exp and the stored download session's
     * expiry, so the two lapse together.
     */
    private static final java.time.Duration DOWNLOAD_TOKEN_TTL =
            java.time.Duration.ofMinutes(5);

    private final McpSigningService signingService;
    private final McpSupportTokenRepository mcpSupportTokenRepository;

    /**
     * Base for both public URLs. Surrounding whitespace and trailing slashes are stripped before a
     * path is appended.
     */
    @Value("${mcp.external-base-url}")
    private String externalBaseUrl;

    /**
     * Mints an upload support token bound to a single upload session.
     */
    public McpSupportToken mintUploadToken(final String username,
                                           final Long fileUploadId,
                                           final int expectedChunks,
                                           final Duration ttl) {
        // The same UUID becomes the jti claim and is returned with the token, so callers can key
        // server-side records by it.
        final var tokenId = UUID.randomUUID().toString();

        // Both binding claims are written as JSON numbers. validateTokenMatchesSession later reads
        // both back as Long.
        final var claims = baseClaims(username, tokenId, McpSupportCapability.UPLOAD, ttl)
                .claim(FILE_UPLOAD_ID_CLAIM, fileUploadId)
                .claim(EXPECTED_CHUNKS_CLAIM, expectedChunks)
                .build();

        // Signing fetches the JWK set, so minting may also create the first signing key.
        return new McpSupportToken(tokenId, sign(claims));
    }

    /**
     * Mints a download support token bound to a single report.
     */
    public McpSupportToken mintDownloadToken(final String username,
                                             final Integer reportId,
                                             final Duration ttl) {
        final var tokenId = UUID.randomUUID().toString();

        final var claims = baseClaims(username, tokenId, McpSupportCapability.DOWNLOAD, ttl)
                .claim(REPORT_ID_CLAIM, reportId)
                .build();

        return new McpSupportToken(tokenId, sign(claims));
    }

    /**
     * Parses, signature-validates, audience/expiry/capability-validates a support token.
     *
     * @throws McpInvalidContextException if the token is malformed, has a bad signature or
     *         wrong capability, is expired, carries the wrong audience or has no token id.
     */
    public JWTClaimsSet validate(final String token, final McpSupportCapability requiredCapability) {
        try {
            final var signedJWT = SignedJWT.parse(token);

            // Verification uses the same key that sign picks, the first entry of the JWK set. This
            // call can also create a signing key on first use.
            final var verificationKey = currentSigningKey();
            final var verifier = new RSASSAVerifier(verificationKey.toRSAPublicKey());

            if (!signedJWT.verify(verifier)) {
                throw new McpInvalidContextException("Invalid MCP support token signature");
            }

            final var claims = signedJWT.getJWTClaimsSet();
            // Checks run in a fixed order, so a token that is both expired and for the wrong
            // audience is reported as the wrong audience.
            validateAudience(claims);
            validateExpiry(claims);
            validateCapability(claims, requiredCapability);

            if (claims.getJWTID() == null || claims.getJWTID().isBlank()) {
                throw new McpInvalidContextException("MCP support token is missing token id");
            }

            return claims;
        } catch (final ParseException | JOSEException e) {
            // The parse or crypto detail is not carried into the exception, so callers always see
            // one generic message for these failures.
            throw new McpInvalidContextException("Invalid MCP support token");
        }
    }

    /**
     * Builds the base claims shared by every support token: {@code aud},
     * {@code sub}, {@code jti}, {@code capability}, {@code iat} and {@code exp}.
     */
    public JWTClaimsSet.Builder baseClaims(final String username,
                                           final String tokenId,
                                           final McpSupportCapability capability,
                                           final Duration ttl) {
        // A single instant feeds both times. Example: with a five-minute ttl, exp is exactly 300
        // seconds after iat.
        final var now = Instant.now();

        return new JWTClaimsSet.Builder()
                .audience(MCP_SUPPORT_AUDIENCE)
                .subject(username)
                .jwtID(tokenId)
                .claim(CAPABILITY_CLAIM, capability.name().toLowerCase())
                .issueTime(Date.from(now))
                .expirationTime(Date.from(now.plus(ttl)));
    }

    /** Signs the given claims as an RS256 JWT. */
    public String sign(final JWTClaimsSet claims) {
        try {
            final var signingKey = currentSigningKey();

            // The kid header names which published JWK verifies this token.
            final var header = new JWSHeader.Builder(JWSAlgorithm.RS256)
                    .keyID(signingKey.getKeyID())
                    .build();

            final var signedJWT = new SignedJWT(header, claims);
            signedJWT.sign(new RSASSASigner(signingKey));
            return signedJWT.serialize();
        } catch (final JOSEException e) {
            throw new McpInvalidContextException("Could not mint MCP support token");
        }
    }

    private void validateAudience(final JWTClaimsSet claims) {
        final var audience = claims.getAudience();
        // The aud claim may list several audiences; containing the support audience is enough.
        if ((audience == null) || !audience.contains(MCP_SUPPORT_AUDIENCE)) {
            throw new McpInvalidContextException("Wrong MCP support token audience");
        }
    }

    private void validateExpiry(final JWTClaimsSet claims) {
        final var expiration = claims.getExpirationTime();
        // A token whose exp equals the current millisecond is still accepted. No clock-skew
        // allowance is applied.
        if ((expiration == null) || expiration.before(new Date())) {
            throw new McpInvalidContextException("MCP support token expired");
        }
    }

    private void validateCapability(final JWTClaimsSet claims,
                                    final McpSupportCapability requiredCapability)
            throws ParseException {
        // getStringClaim throws ParseException when the claim is not a string. validate catches it
        // and reports an invalid token.
        final var claimCapability = claims.getStringClaim(CAPABILITY_CLAIM);

        if ((claimCapability == null) || !requiredCapability.name().equalsIgnoreCase(claimCapability)) {
            throw new McpInvalidContextException("Wrong MCP support token capability");
        }
    }

    private RSAKey currentSigningKey() {
        final var jwkSet = signingService.currentJwkSet();
        // currentJwkSet throws rather than return an empty set, so get(0) has an element. Which
        // key comes first follows the row order from findAllSigningKeys.
        final var firstKey = jwkSet.getKeys().get(0);
        if (firstKey instanceof RSAKey rsaKey) {
            return rsaKey;
        }
        throw new IllegalStateException(
                "Expected an RSA signing key, found: " + firstKey.getKeyType());
    }

    /**
     * Verifies that the upload-token JWT principal's {@code fileUploadId} and
     * {@code expectedChunks} claims match the given server-stored upload session, and that
     * {@code sub} matches the session owner.
     *
     * @throws McpInvalidContextException if any claim does not match.
     */
    public void validateTokenMatchesSession(final Jwt jwt,
                                            final McpUploadSession session) {
        // Both claims are read as Long, because the chunk count is compared by primitive value
        // below.
        final Long tokenFileUploadId = jwt.getClaim(FILE_UPLOAD_ID_CLAIM);
        final Long tokenExpectedChunks = jwt.getClaim(EXPECTED_CHUNKS_CLAIM);

        if ((tokenFileUploadId == null) || !tokenFileUploadId.equals(session.fileUploadId())) {
            throw new McpInvalidContextException("Upload token does not match upload session");
        }

        // Example: a token claim of 4 matches a session with expectedTotalChunks 4. A claim of 5
        // fails even when the upload id matches.
        if ((tokenExpectedChunks == null)
                || (tokenExpectedChunks.longValue() != session.expectedTotalChunks())) {
            throw new McpInvalidContextException("Upload token chunk count does not match upload session");
        }

        // Usernames match case-insensitively, so "Alice" in sub matches a session owned by
        // "alice".
        if ((jwt.getSubject() == null)
                || !jwt.getSubject().equalsIgnoreCase(session.username())) {
            throw new McpInvalidContextException("Upload token user does not match upload session");
        }
    }

    /**
     * Verifies that the download-token claims' {@code sub} matches the server-stored
     * download session owner.
     *
     * @throws McpInvalidContextException if the token user does not match the session user.
     */
    public void validateDownloadTokenMatchesSession(final JWTClaimsSet claims,
                                                    final McpDownloadSession session) {
        // Only the owner is compared here. The report binding is carried by the token's reportId
        // claim and by the session keyed by token id.
        if ((claims.getSubject() == null)
                || !claims.getSubject().equalsIgnoreCase(session.username())) {
            throw new McpInvalidContextException("Download token user does not match download session");
        }
    }

    /**
     * Builds the public chunk-upload endpoint URL: {@code mcp.external-base-url} with
     * trailing slash(es) stripped so {@link #CHUNK_UPLOAD_PATH} is appended to a clean URL
     * (never {@code //}).
     */
    public String chunkUploadUrl() {
        String base = externalBaseUrl == null ? "" : externalBaseUrl.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + CHUNK_UPLOAD_PATH;
    }

    /**
     * Generates a short-lived, session-bound report download URL for an already-generated
     * report. The download is resolved from a server-stored {@link McpDownloadSession}.
     *
     * @param username    username (token {@code sub} and session owner).
     * @param workspaceId workspace id (session context).
     * @param reportId    report id (token/session context).
     * @param fileHref    report file reference, e.g.
     *                    {@code "/report?filename=X&downloadFilename=Y"}.
     * @param contentType content type of the report file.
     */
    public String createDownloadUrl(final String username,
                                    final Integer workspaceId,
                                    final Integer reportId,
                                    final String fileHref,
                                    final String contentType) {
        // The href is parsed before minting, so a reference without a filename fails before any
        // token or session row is created.
        final Map<String, String> hrefParams = parseReportHrefParams(fileHref);
        final String generatedFileName = hrefParams.get("filename");
        if (generatedFileName == null || generatedFileName.isBlank()) {
            throw new McpInvalidContextException("Report file reference is missing a filename");
        }
        // Without a downloadFilename parameter, the user receives the file under its generated
        // name.
        final String downloadFileName = hrefParams.getOrDefault("downloadFilename", generatedFileName);

        // The reports directory lives under the system temp directory.
        final String reportsDir = System.getProperty("java.io.tmpdir") + File.separator + "reports";
        // The filename is joined to the reports directory exactly as decoded from the href.
        final String filePath = reportsDir + File.separator + generatedFileName;

        // The token is minted first because its id is the key under which the session row is
        // inserted.
        final McpSupportToken token = mintDownloadToken(username, reportId, DOWNLOAD_TOKEN_TTL);
        final McpDownloadSession session = new McpDownloadSession(
                username, workspaceId, reportId, filePath, downloadFileName, contentType,
                Instant.now().plus(DOWNLOAD_TOKEN_TTL));
        mcpSupportTokenRepository.insertDownloadSupportToken(token.tokenId(), session);

        String base = externalBaseUrl == null ? "" : externalBaseUrl.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // The JWT is URL-encoded so it survives as a single query parameter value.
        return base + DOWNLOAD_PATH + "?token=" + URLEncoder.encode(token.token(), StandardCharsets.UTF_8);
    }

    /**
     * Parses a report file reference ({@code "/report?filename=X&downloadFilename=Y"}) into
     * its query parameters, URL-decoding each value.
     */
    private Map<String, String> parseReportHrefParams(final String fileHref) {
        if (fileHref == null || fileHref.isBlank()) {
            throw new McpInvalidContextException("Report file reference is missing");
        }
        final int queryStart = fileHref.indexOf('?');
        // Without a '?', the whole reference is treated as the query string.
        final String query = queryStart >= 0 ? fileHref.substring(queryStart + 1) : fileHref;
        final Map<String, String> params = new HashMap<>();
        for (final String pair : query.split("&")) {
            if (pair.isBlank()) {
                continue;
            }
            // Only the first '=' splits. "a=b=c" gives key "a" with value "b=c", a bare "flag"
            // maps to "", and on duplicate keys the last one wins.
            final int eq = pair.indexOf('=');
            final String key = eq >= 0 ? pair.substring(0, eq) : pair;
            final String value = eq >= 0 ? pair.substring(eq + 1) : "";
            // Values are decoded as form-encoded, so "+" becomes a space and %XX sequences become
            // UTF-8 characters. Keys are not decoded.
            params.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Background cleanup: deletes expired support-token rows.
     */
    @Scheduled(fixedDelay = 60_000)
    public void cleanupExpiredTokens() {
        mcpSupportTokenRepository.deleteExpiredSupportTokens();
    }
}
