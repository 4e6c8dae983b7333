/*
 * Provides the RSA key material the MCP token code signs and verifies with. Each request for the
 * JWK set takes a database advisory lock, inserts a fresh 2048-bit ACTIVE key when none is stored,
 * and then rebuilds every stored row into an RS256 signature JWK. Only the ACTIVE row gets its
 * private half. When a secret is configured, private keys are stored as PKCS#8 encrypted under a
 * PBKDF2-derived key with a random salt per key; rows without the pbkdf2 prefix are decoded with a
 * SHA-256 hash of the secret instead. Derived keys are cached per salt, and the lock, lookup and
 * insert all run inside one transactional call.
 */
package com.calvitra.mcp.service;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.calvitra.documentstore.db.tables.pojos.McpSigningKey;
import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.repository.McpSecurityRepository;
import com.calvitra.utils.EncoderUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages the MCP authorization server's signing keys.
 *
 * <p>An {@code ACTIVE} signing key is created on first use if none exists; all stored keys
 * are published in the JWK set. The private key is stored encrypted when a secret is
 * configured. Private-key material is never logged.
 *
 * <p><strong>Runtime prerequisite:</strong> the database migrations must have been applied
 * <em>before</em> this service is used — it only reads and writes the signing key table, it
 * does not create it. That is guaranteed by the dependency below.
 */
@Service
@DependsOn("flywayStartup")
@Slf4j
@ConditionalOnMcpEnabled
public class McpSigningService implements SigningService {

    /**
     * Together with SIGNING_KEY_LOCK, this identifies the advisory lock taken in currentJwkSet.
     * Any other code that must serialize with key creation has to pass the same pair.
     */
    private static final int ADVISORY_LOCK_NAMESPACE = 1_213_418_329;
    private static final int SIGNING_KEY_LOCK = 0;
    private static final String STATUS_ACTIVE = "ACTIVE";
    private static final int RSA_KEY_SIZE = 2048;
    private static final String ALGORITHM_RSA = "RSA";
    /**
     * Private keys stored with this prefix have the layout pbkdf2:<Base64 salt>:<ciphertext>.
     * decodePrivateKey splits the rest into at most two parts, so only the first separator counts.
     */
    private static final String PBKDF2_PREFIX = "pbkdf2:";
    private static final String PBKDF2_SEPARATOR = ":";
    private static final int SALT_BYTES = 16;

    private final McpSecurityRepository mcpSecurityRepository;
    /**
     * Null when the property is unset or blank. encodePrivateKey takes null as the signal to store
     * private keys without a derived key.
     */
    private final char[] secret;
    private final byte[] legacyAesKey;
    /**
     * Caches PBKDF2-derived AES keys by Base64 salt. Each created key gets a fresh salt, so the
     * map gains one entry per key created or decoded, and nothing here ever removes entries.
     */
    private final Map<String, byte[]> pbkdf2KeysBySalt = new ConcurrentHashMap<>();
    private final SecureRandom secureRandom = new SecureRandom();

    public McpSigningService(final McpSecurityRepository mcpSecurityRepository,
                             @Value("${mcp.signing-key.secret:}") String secret,
                             @Value("${mcp.signing-key.require-secret:false}") boolean requireSecret) {
        // A value made only of spaces counts as not configured, the same as the empty default of
        // the property.
        final boolean secretConfigured = (secret != null) && !secret.isBlank();

        if (requireSecret && !secretConfigured) {
            throw new IllegalStateException(
                    "mcp.signing-key.secret must be configured when "
                            + "mcp.signing-key.require-secret is true");
        }

        this.mcpSecurityRepository = mcpSecurityRepository;
        this.secret = secretConfigured ? secret.toCharArray() : null;
        // Used only for stored rows that lack the pbkdf2 prefix. Those rows are decoded with this
        // single hash of the secret rather than a salted derivation.
        this.legacyAesKey = secretConfigured
                ? EncoderUtils.sha256(secret.getBytes(StandardCharsets.UTF_8))
                : null;
    }

    /**
     * Ensures an {@code ACTIVE} key exists (creating one if absent), then returns the JWK set
     * built from all stored signing keys.
     *
     * <p>The table is empty on first use; the schema itself is created before this runs
     * (see class Javadoc).
     */
    @Override
    @Transactional
    public JWKSet currentJwkSet() {
        // Serialize first-use creation across instances so that two of them cannot both
        // observe "no ACTIVE key" and insert concurrently.
        mcpSecurityRepository.lockSigningKeyCreation(
                ADVISORY_LOCK_NAMESPACE,
                SIGNING_KEY_LOCK);

        // The lookup runs after the lock, so the check for an ACTIVE key and the insert in
        // createActiveKey cannot interleave with the same steps on another instance.
        final var active = mcpSecurityRepository.findActiveSigningKey(STATUS_ACTIVE);
        if (active == null) {
            createActiveKey();
        }

        final List<JWK> keys = new ArrayList<>();
        for (final var row : mcpSecurityRepository.findAllSigningKeys()) {
            keys.add(toJwk(row));
        }
        // Guards against an empty set, because callers such as McpSupportTokenService take the
        // first key without checking the size.
        if (keys.isEmpty()) {
            throw new IllegalStateException("No MCP signing keys are available");
        }
        return new JWKSet(keys);
    }

    private void createActiveKey() {
        final var keyPair = generateRsaKeyPair();
        final var kid = UUID.randomUUID().toString();
        final var publicKeyEncoded = Base64.getEncoder().encodeToString(
                keyPair.getPublic().getEncoded());
        // The private key is stored as PKCS#8 DER, which is the format toJwk later rebuilds with
        // PKCS8EncodedKeySpec. The public key is stored as X.509 DER in Base64.
        final var encodedPrivateKey = encodePrivateKey(keyPair.getPrivate().getEncoded());

        final var row = new McpSigningKey();
        row.setKid(kid);
        row.setAlgorithm(ALGORITHM_RSA);
        row.setPublicKey(publicKeyEncoded);
        row.setPrivateKey(encodedPrivateKey.value());
        row.setEncrypted(encodedPrivateKey.encrypted());
        row.setStatus(STATUS_ACTIVE);
        mcpSecurityRepository.insertSigningKey(row);

        log.info("Generated and persisted ACTIVE MCP signing key (kid={}, encryptedAtRest={})",
                kid, encodedPrivateKey.encrypted());
    }

    private JWK toJwk(McpSigningKey row) {
        try {
            final var factory = KeyFactory.getInstance(ALGORITHM_RSA);
            final var publicKey = (RSAPublicKey) factory.generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(row.getPublicKey())));

            final var builder = new RSAKey.Builder(publicKey)
                    .keyID(row.getKid())
                    .algorithm(JWSAlgorithm.RS256)
                    .keyUse(KeyUse.SIGNATURE);

            // Only the ACTIVE key gets its private half (for signing); other keys are
            // published for verification only.
            if (STATUS_ACTIVE.equals(row.getStatus())) {
                // A failure here, such as a missing secret or a malformed stored value, surfaces
                // as the IllegalStateException below naming only the kid.
                final var privateKeyBytes = decodePrivateKey(row);
                final var privateKey = (RSAPrivateKey) factory.generatePrivate(
                        new PKCS8EncodedKeySpec(privateKeyBytes));
                builder.privateKey(privateKey);
            }
            return builder.build();
        } catch (Exception e) {
            // Deliberately do not include the encoded private material in the message.
            throw new IllegalStateException(
                    "Failed to reconstruct signing key " + row.getKid(), e);
        }
    }

    /**
     * Returns the stored string and whether it is encrypted. Example: a 16-byte salt encodes to 24
     * Base64 characters, so the value is "pbkdf2:" + those 24 characters + ":" + the ciphertext,
     * flagged true.
     */
    private EncoderUtils.EncodedPrivateKey encodePrivateKey(byte[] pkcs8PrivateKey) {
        if (secret == null) {
            return EncoderUtils.encode(null, pkcs8PrivateKey);
        }

        final byte[] salt = new byte[SALT_BYTES];
        secureRandom.nextBytes(salt);
        final String encodedSalt = Base64.getEncoder().encodeToString(salt);
        // The salt is fresh, so the derivation normally runs here. The result is cached so that a
        // later decodePrivateKey of this row finds the key without deriving it again.
        final byte[] aesKey = pbkdf2KeysBySalt.computeIfAbsent(
                encodedSalt,
                ignored -> EncoderUtils.pbkdf2(secret, salt));
        final String ciphertext = EncoderUtils.encode(aesKey, pkcs8PrivateKey).value();

        return new EncoderUtils.EncodedPrivateKey(
                PBKDF2_PREFIX + encodedSalt + PBKDF2_SEPARATOR + ciphertext,
                true);
    }

    private byte[] decodePrivateKey(McpSigningKey row) {
        final String storedPrivateKey = row.getPrivateKey();

        // Both the encrypted flag and the prefix are required for this path. A row flagged
        // encrypted without the prefix falls through to the legacy hashed-secret key.
        if (Boolean.TRUE.equals(row.getEncrypted())
                && storedPrivateKey.startsWith(PBKDF2_PREFIX)) {
            if (secret == null) {
                throw new IllegalStateException(
                        "Signing private key is encrypted but "
                                + "mcp.signing-key.secret is not configured");
            }

            final String[] parts = storedPrivateKey
                    .substring(PBKDF2_PREFIX.length())
                    .split(PBKDF2_SEPARATOR, 2);
            // Reached when nothing follows the prefix except text with no separator, for example
            // "pbkdf2:abc".
            if (parts.length != 2) {
                throw new IllegalStateException(
                        "Malformed encrypted signing private key " + row.getKid());
            }

            final byte[] aesKey = pbkdf2KeysBySalt.computeIfAbsent(
                    parts[0],
                    encodedSalt -> EncoderUtils.pbkdf2(
                            secret,
                            Base64.getDecoder().decode(encodedSalt)));
            return EncoderUtils.decode(aesKey, parts[1], true);
        }

        // The legacy path passes the row's encrypted flag through, so EncoderUtils.decode is told
        // whether the stored text is ciphertext under the hashed secret or plain encoded bytes.
        return EncoderUtils.decode(
                legacyAesKey,
                storedPrivateKey,
                Boolean.TRUE.equals(row.getEncrypted()));
    }

    /**
     * The checked NoSuchAlgorithmException is turned into an unchecked exception, so
     * createActiveKey and currentJwkSet declare no checked exceptions.
     */
    private KeyPair generateRsaKeyPair() {
        try {
            final var generator = KeyPairGenerator.getInstance(ALGORITHM_RSA);
            generator.initialize(RSA_KEY_SIZE);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("RSA key generation unavailable", e);
        }
    }

}
