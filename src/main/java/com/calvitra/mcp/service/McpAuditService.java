/*
 * Appends audit rows to a per-principal hash chain. Each call locks that principal's chain, reads
 * the latest stored row hash and stores it on the new row as prevHash. It then hashes the row's
 * columns together with that value and inserts the row. Lock, read and insert all run in one
 * transaction, so the read and the insert happen under the same lock.
 */
package com.calvitra.mcp.service;

import com.calvitra.documentstore.db.tables.pojos.McpAudit;
import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.repository.McpSecurityRepository;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes tamper-evident MCP audit rows.
 *
 * <p>Every row stores the hash of the previous audit row for the same principal, and the insert is
 * serialized per principal with an advisory lock so concurrent MCP requests from the same user
 * cannot fork the audit chain. Anonymous MCP requests share one global chain.</p>
 */
@Service
@ConditionalOnMcpEnabled
@RequiredArgsConstructor
public class McpAuditService {

    /**
     * Fixed first key of the advisory lock; only the second key varies by principal.
     */
    private static final int ADVISORY_LOCK_NAMESPACE = 1212434772;
    /**
     * Second lock key used when the principal username is null, so all anonymous rows serialize on
     * one lock.
     */
    private static final int GLOBAL_CHAIN_KEY = 0;

    private final McpSecurityRepository mcpSecurityRepository;

    /**
     * Appends one audit row to the per-principal hash chain.
     *
     * @param audit event to record; {@code prevHash} and {@code rowHash} are assigned here
     */
    @Transactional
    public void record(McpAudit audit) {
        int chainKey = audit.getPrincipalUsername() == null ? GLOBAL_CHAIN_KEY : audit.getPrincipalUsername().hashCode();
        // Must come before the latest-hash read; otherwise two concurrent calls could both read
        // the same predecessor and link to it.
        mcpSecurityRepository.lockAuditChain(ADVISORY_LOCK_NAMESPACE, chainKey);

        String previousHash = mcpSecurityRepository.findLatestAuditRowHash(audit.getPrincipalUsername());
        audit.setPrevHash(previousHash);
        audit.setRowHash(computeRowHash(audit, previousHash));
        mcpSecurityRepository.insertAudit(audit);
    }

    /**
     * Computes this row's tamper-evident hash: the SHA-256 of the audit columns plus the previous
     * row's hash ({@code prevHash}), so each row depends on its predecessor and an in-place edit or
     * reordering breaks the chain.
     */
    private String computeRowHash(McpAudit audit, String previousHash) {
        // Null fields become empty strings, so a row with only requestId "r1" and no predecessor
        // hashes the text "r1" followed by nine pipes.
        String canonical = String.join("|",
                Objects.toString(audit.getRequestId(), ""),
                Objects.toString(audit.getPrincipalUsername(), ""),
                Objects.toString(audit.getClientId(), ""),
                Objects.toString(audit.getScope(), ""),
                Objects.toString(audit.getHttpMethod(), ""),
                Objects.toString(audit.getEndpoint(), ""),
                Objects.toString(audit.getHttpStatus(), ""),
                Objects.toString(audit.getOutcome(), ""),
                Objects.toString(audit.getCreatedAtMillis(), ""),
                Objects.toString(previousHash, ""));
        // Returns 64 lowercase hex characters, which become the next row's prevHash.
        return DigestUtils.sha256Hex(canonical);
    }
}
