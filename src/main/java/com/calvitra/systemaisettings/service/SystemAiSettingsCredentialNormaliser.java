/*
 * At startup, reads every settings row and, for each whose credential still carries the encrypted
 * marker, asks the codec for the plain form. It writes that form back only if the row is unchanged
 * since it was read. Failures stay within one row: an undecodable credential is logged and
 * skipped, so it never stops the other rows. The number of rows actually rewritten is logged once
 * at the end, and nothing is logged when it is zero.
 */
package com.calvitra.systemaisettings.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.repository.SystemAiSettingsRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Rewrites any system_ai_settings credential that is stored encrypted back to the plain format 7.3.x reads, so a
 * downgrade reads the credential it was given instead of the ciphertext. Runs at startup.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class SystemAiSettingsCredentialNormaliser implements ApplicationRunner {

    private final SystemAiSettingsRepository repository;
    private final SystemAiSettingsCredentialCodec credentialCodec;

    @Override
    public void run(ApplicationArguments args) {
        // Sums the repository's update counts, so rows skipped by a failed decode or a lost
        // compare-and-set are not counted.
        int normalised = 0;
        for (SystemAiSettingsDto row : repository.findAll()) {
            if (credentialCodec.needsNormalising(row.getFramework(), row.getSettings())) {
                normalised += normalise(row);
            }
        }
        if (normalised > 0) {
            log.info("Restored {} system_ai_settings credential(s) to the plain format 7.3.x reads.", normalised);
        }
    }

    /**
     * Restores one row's credential to plain text.
     *
     * <p>The write is a compare-and-set ({@link SystemAiSettingsRepository#updateSettingsIfUnchanged}) rather than a
     * plain update, so settings saved after this row was read are not overwritten with the JSON read here. A guarded
     * write whose row has moved on is skipped; the row is then normalised at the next startup if it still needs it.
     */
    private int normalise(SystemAiSettingsDto row) {
        // Snapshot of the JSON exactly as read, taken before the codec runs, to serve as the
        // expected value of the compare-and-set.
        JsonNode stored = row.getSettings().deepCopy();
        final JsonNode plain;
        try {
            plain = credentialCodec.normalisedForStorage(row.getFramework(), row.getSettings());
        } catch (RuntimeException ex) {
            // A row whose stored credential cannot be decoded needs operator action before downgrading.
            log.error("Downgrade preparation failed for system_ai_settings row {}: its credential cannot be decoded "
                    + "with the configured vt.llm.credentials.secret. Re-enter the key on the settings page before "
                    + "downgrading.", row.getId());
            // Returning 0 lets run carry on with the next row instead of aborting startup.
            return 0;
        }
        int updated = repository.updateSettingsIfUnchanged(row.getId(), stored, plain);
        if (updated == 0) {
            // The row changed between the read above and this write. Not an error.
            log.info("Left system_ai_settings row {} alone: it changed while it was being normalised.", row.getId());
        }
        return updated;
    }
}
