/*
 * Creates the password encoder for OAuth client secrets: new secrets are hashed with PBKDF2 and
 * stored behind a pbkdf2 id prefix, and only hashes that carry that prefix can ever match.
 */
package com.calvitra.mcp.config;

import java.util.Map;

import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;

public final class McpClientSecretPasswordEncoder {

    /**
     * Id written in braces before each hash; changing it would send every stored secret to the
     * rejecting fallback.
     */
    public static final String PBKDF2_ID = "pbkdf2";

    // Fallback for stored secrets without the pbkdf2 prefix; never matches
    private static final PasswordEncoder REJECT_UNSUPPORTED_HASH = new PasswordEncoder() {
        @Override
        public String encode(CharSequence rawPassword) {
            // The delegating encoder always encodes with the pbkdf2 entry, so this method is not
            // reached through create().
            throw new UnsupportedOperationException("Client secrets are only encoded with pbkdf2");
        }

        @Override
        public boolean matches(CharSequence rawPassword, String encodedPassword) {
            return false;
        }
    };

    private McpClientSecretPasswordEncoder() {
    }

    public static PasswordEncoder create() {
        DelegatingPasswordEncoder encoder = new DelegatingPasswordEncoder(
                PBKDF2_ID,
                Map.of(PBKDF2_ID, Pbkdf2PasswordEncoder.defaultsForSpringSecurity_v5_8())
        );
        // Hashes with no id or an unknown id go to this fallback and fail to match instead of
        // raising an exception.
        encoder.setDefaultPasswordEncoderForMatches(REJECT_UNSUPPORTED_HASH);
        return encoder;
    }
}
