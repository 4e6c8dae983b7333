/*
 * Wraps EncoderUtils so the rest of the code sees a stored key only as a value plus an encrypted
 * flag. The constructor derives the AES key once from the property. encrypt and decrypt pass that
 * key, which may be null, to EncoderUtils, and decrypt turns its failures into
 * LlmCredentialUnreadableException. hasSecret tells callers whether encryption is available.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.llmconfig.exception.LlmCredentialUnreadableException;
import com.calvitra.utils.EncoderUtils;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Encrypts and decrypts stored provider API keys with a key derived from
 * {@code vt.llm.credentials.secret}. Without a configured secret, keys are kept as
 * plaintext.
 */
@Component
public class LlmCredentialCipher {

    /**
     * AES key derived from {@code vt.llm.credentials.secret}, or {@code null} when
     * the secret is not configured. Never exposed; callers go through encrypt/decrypt.
     */
    private final byte[] aesKey;

    public LlmCredentialCipher(@Value("${vt.llm.credentials.secret:}") String secret) {
        // The empty property default and a blank secret both leave the key null; otherwise it
        // comes from EncoderUtils.sha256 over the secret's UTF-8 bytes.
        this.aesKey = secret != null && !secret.isBlank()
                ? EncoderUtils.sha256(secret.getBytes(StandardCharsets.UTF_8))
                : null;
    }

    /**
     * A stored credential: the column value and the {@code api_key_encrypted} flag.
     */
    public record Encoded(String value, boolean encrypted) {}

    public Encoded encrypt(String plainApiKey) {
        // A null key yields a null value with the flag false, so it is stored as no key.
        if (plainApiKey == null) {
            return new Encoded(null, false);
        }
        EncoderUtils.EncodedPrivateKey encoded = EncoderUtils.encode(
                aesKey, plainApiKey.getBytes(StandardCharsets.UTF_8));
        // The flag is whatever EncoderUtils reports, so callers store it rather than assume
        // encryption.
        return new Encoded(encoded.value(), encoded.encrypted());
    }

    /**
     * Decrypts a stored value. A failed decryption surfaces as
     * {@link LlmCredentialUnreadableException} — a wrong secret, a corrupt value and a
     * stored value with no secret configured look identical here.
     */
    public String decrypt(String storedValue, boolean encrypted) {
        if (storedValue == null) {
            return null;
        }
        try {
            // Only IllegalStateException and IllegalArgumentException are mapped; any other
            // runtime error passes through unchanged.
            return new String(EncoderUtils.decode(aesKey, storedValue, encrypted), StandardCharsets.UTF_8);
        } catch (IllegalStateException | IllegalArgumentException ex) {
            throw new LlmCredentialUnreadableException(ex);
        }
    }

    /**
     * Whether new credentials can be stored encrypted. When false, keys are persisted
     * as plaintext.
     */
    public boolean hasSecret() {
        return aesKey != null;
    }
}
