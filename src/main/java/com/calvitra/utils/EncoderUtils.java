/*
 * Hashing and symmetric encryption of stored secrets (LLM API keys, MCP signing keys). encode
 * turns bytes into a storable string: with a key, AES-GCM under a fresh 12-byte IV, stored as
 * Base64 of IV followed by ciphertext and tag; without a key, plain Base64 of the bytes, flagged
 * as not encrypted. decode reverses either form. Keys are 32 bytes (AES-256): the SHA-256 of a
 * configured secret, or a PBKDF2 derivation of it with a per-value salt.
 */
package com.calvitra.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncoderUtils {

    private static final String SHA_256 = "SHA-256";
    private static final String AES = "AES";
    private static final String AES_GCM = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final String PBKDF2 = "PBKDF2WithHmacSHA256";
    private static final int PBKDF2_ITERATIONS = 210_000;
    private static final int KEY_BITS = 256;

    private static final SecureRandom RANDOM = new SecureRandom();

    private EncoderUtils() {
    }

    /**
     * A value ready to store and whether it is ciphertext (true) or plain Base64 (false).
     */
    public record EncodedPrivateKey(String value, boolean encrypted) {
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance(SHA_256).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex SHA-256 of the file's content, read as a stream. */
    public static String sha256Hex(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(SHA_256);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** A 256-bit AES key derived from the secret and salt. */
    public static byte[] pbkdf2(char[] secret, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(secret, salt, PBKDF2_ITERATIONS, KEY_BITS);
            try {
                return SecretKeyFactory.getInstance(PBKDF2).generateSecret(spec).getEncoded();
            } finally {
                spec.clearPassword();
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 key derivation failed", e);
        }
    }

    /**
     * Encrypts the bytes with the key, or only Base64-encodes them when the key is null.
     */
    public static EncodedPrivateKey encode(byte[] aesKey, byte[] plain) {
        if (aesKey == null) {
            return new EncodedPrivateKey(Base64.getEncoder().encodeToString(plain), false);
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, AES), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain);
            byte[] stored = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return new EncodedPrivateKey(Base64.getEncoder().encodeToString(stored), true);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Reverses encode. A value flagged encrypted needs the key it was made with: no key, a wrong
     * key or damaged ciphertext throw IllegalStateException; text that is not Base64 throws
     * IllegalArgumentException.
     */
    public static byte[] decode(byte[] aesKey, String stored, boolean encrypted) {
        byte[] bytes = Base64.getDecoder().decode(stored);
        if (!encrypted) {
            return bytes;
        }
        if (aesKey == null) {
            throw new IllegalStateException("The value is encrypted but no key is configured");
        }
        if (bytes.length <= IV_BYTES) {
            throw new IllegalArgumentException("The encrypted value is too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, AES),
                    new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
            return cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }
}
