/*
 * Hashes user passwords for storage in users.user_pass (BCrypt, as the sign-in check expects).
 */
package com.calvitra.common.service;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class EncryptionService {

    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    /** The BCrypt hash of the password; null stays null (no password, e.g. SSO users). */
    public String encryptPasswordBCrypt(String password) {
        return password == null ? null : passwordEncoder.encode(password);
    }
}
