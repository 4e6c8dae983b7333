/*
 * Runs once after startup to move plaintext keys to encrypted storage. It does nothing without a
 * configured secret. Otherwise it loads the rows flagged as unencrypted, re-encodes each key and
 * writes it back only if the stored value is still the one read, then logs how many changed.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.documentstore.db.tables.pojos.LlmConnection;
import com.calvitra.llmconfig.repository.LlmConnectionRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Encrypts AI provider API keys that are still stored as plaintext when the API starts
 * with {@code vt.llm.credentials.secret} configured.
 *
 * A key that cannot be converted is left as it was.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class LlmCredentialAtRestRunner implements ApplicationRunner {

    private final LlmConnectionRepository connectionRepository;
    private final LlmCredentialCipher credentialCipher;

    @Override
    public void run(ApplicationArguments args) {
        // Without a secret there is nothing to encrypt with.
        if (!credentialCipher.hasSecret()) {
            return;
        }
        List<LlmConnection> unencrypted = connectionRepository.findWithUnencryptedKeys();
        if (unencrypted.isEmpty()) {
            return;
        }
        // Counts only rows actually rewritten, so the log can show fewer than were found when a
        // row changed meanwhile or failed.
        int encrypted = 0;
        for (LlmConnection connection : unencrypted) {
            encrypted += encrypt(connection);
        }
        log.info("Encrypted {} of {} stored AI provider key(s) at rest.", encrypted, unencrypted.size());
    }

    private int encrypt(LlmConnection connection) {
        try {
            // False makes the stored value read as plaintext, matching the rows the query
            // selected.
            String plain = credentialCipher.decrypt(connection.getApiKey(), false);
            LlmCredentialCipher.Encoded encoded = credentialCipher.encrypt(plain);
            // Passing the old value makes the write conditional; a row edited since it was read
            // stays untouched and counts 0.
            return connectionRepository.replaceStoredKeyIfUnchanged(
                    connection.getId(), connection.getApiKey(), encoded.value(), encoded.encrypted()) ? 1 : 0;
        } catch (RuntimeException ex) {
            // The key stays as it was. Only the id is logged, so the key never reaches
            // the log.
            log.error("Could not encrypt the stored key of AI provider {};"
                    + " leaving it as it was.", connection.getId());
            return 0;
        }
    }
}
