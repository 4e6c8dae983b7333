/*
 * Describes a provider connection for display. It gives the connection's settings, a masked key in
 * place of the raw one, and how many features use the connection and which ones. It also carries
 * the last test outcome, audit fields, and whether the key is encrypted at rest or cannot be
 * decrypted.
 */
package com.calvitra.llmconfig.dto;

import java.time.OffsetDateTime;
import java.util.List;

public record LlmConnectionResponse(
        Long id,
        String name,
        String framework,
        String endpoint,
        String model,
        String region,
        String authMethod,
        String maskedApiKey,
        boolean hasApiKey,
        long usedByCount,
        List<String> usedByFeatures,
        String lastTestStatus,
        String lastTestMessage,
        OffsetDateTime lastTestedAt,
        String updatedBy,
        OffsetDateTime updatedAt,
        boolean managedByDeployment,
        /** Whether this connection's API key is held in the encrypted credential store. */
        boolean apiKeyEncryptedAtRest,
        /** The stored credential exists but will not decrypt. */
        boolean credentialUnreadable,
        /** The connection's modality. */
        String modality
) {}
