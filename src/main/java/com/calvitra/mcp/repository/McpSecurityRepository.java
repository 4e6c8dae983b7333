/*
 * Reads and writes the MCP audit table and the signing-key table through jOOQ, and takes
 * PostgreSQL advisory locks. pg_advisory_xact_lock holds its lock until the surrounding
 * transaction ends. So the lock methods only serialize work when called in the same transaction as
 * the read and insert that follow. For audit, that means: lock the chain, read the principal's
 * latest row hash, then insert a row whose prevHash carries it. Signing-key creation follows the
 * same pattern. The caller locks, looks for an active key, and inserts one only if needed.
 */
package com.calvitra.mcp.repository;

import static com.calvitra.documentstore.db.tables.McpAudit.MCP_AUDIT;
import static com.calvitra.documentstore.db.tables.McpSigningKey.MCP_SIGNING_KEY;

import com.calvitra.documentstore.db.tables.pojos.McpAudit;
import com.calvitra.documentstore.db.tables.pojos.McpSigningKey;
import com.calvitra.documentstore.db.tables.records.McpAuditRecord;
import com.calvitra.documentstore.db.tables.records.McpSigningKeyRecord;
import com.calvitra.mcp.config.ConditionalOnMcpEnabled;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.SelectJoinStep;
import org.springframework.stereotype.Repository;

/**
 * Owns MCP security persistence operations.
 */
@Repository
@ConditionalOnMcpEnabled
@RequiredArgsConstructor
public class McpSecurityRepository {
    private final DSLContext dslContext;

    /**
     * Blocks until the two-int lock is granted. The lock is freed only at commit or rollback,
     * never by a call here.
     */
    public void lockAuditChain(int advisoryLockNamespace, int chainKey) {
        dslContext.execute(
                "SELECT pg_advisory_xact_lock(?, ?)",
                advisoryLockNamespace,
                chainKey);
    }

    /**
     * Returns the newest row hash for the principal, chosen by highest id. It returns null when
     * the principal has no rows yet.
     */
    public String findLatestAuditRowHash(String username) {
        SelectJoinStep<Record1<String>> query = dslContext.select(MCP_AUDIT.ROW_HASH).from(MCP_AUDIT);
        // SQL equality never matches null, so rows with no principal need IS NULL.
        if (username == null) {
            query.where(MCP_AUDIT.PRINCIPAL_USERNAME.isNull());
        } else {
            query.where(MCP_AUDIT.PRINCIPAL_USERNAME.eq(username));
        }
        // limit(1) keeps fetchOne from throwing on several matches; an empty result yields null.
        return query.orderBy(MCP_AUDIT.ID.desc())
                .limit(1)
                .fetchOne(MCP_AUDIT.ROW_HASH);
    }

    /**
     * Copies the audit fields column by column and never sets the id. The latest-hash lookup
     * orders by that id, so rows must be inserted in chain order.
     */
    public void insertAudit(McpAudit audit) {
        McpAuditRecord row = dslContext.newRecord(MCP_AUDIT);
        row.setRequestId(audit.getRequestId());
        row.setPrincipalUsername(audit.getPrincipalUsername());
        row.setClientId(audit.getClientId());
        row.setScope(audit.getScope());
        row.setHttpMethod(audit.getHttpMethod());
        row.setEndpoint(audit.getEndpoint());
        row.setHttpStatus(audit.getHttpStatus());
        row.setOutcome(audit.getOutcome());
        row.setCreatedAtMillis(audit.getCreatedAtMillis());
        row.setPrevHash(audit.getPrevHash());
        row.setRowHash(audit.getRowHash());
        // store() on a record fresh from newRecord issues an INSERT.
        row.store();
    }

    /**
     * Same lock function as the audit chain. The caller picks a different key so the two locks
     * don't block each other.
     */
    public void lockSigningKeyCreation(int advisoryLockNamespace, int lockKey) {
        dslContext.execute(
                "SELECT pg_advisory_xact_lock(?, ?)",
                advisoryLockNamespace,
                lockKey);
    }

    /**
     * If several keys share the status, the oldest by creation time wins. Returns null when none
     * match.
     */
    public McpSigningKey findActiveSigningKey(String activeStatus) {
        return dslContext.selectFrom(MCP_SIGNING_KEY)
                .where(MCP_SIGNING_KEY.STATUS.eq(activeStatus))
                .orderBy(MCP_SIGNING_KEY.CREATED_AT.asc())
                .limit(1)
                .fetchOneInto(McpSigningKey.class);
    }

    /**
     * All keys regardless of status, oldest first.
     */
    public List<McpSigningKey> findAllSigningKeys() {
        return dslContext.selectFrom(MCP_SIGNING_KEY)
                .orderBy(MCP_SIGNING_KEY.CREATED_AT.asc())
                .fetchInto(McpSigningKey.class);
    }

    /**
     * Created-at is not set here, so the row takes the column's value from the database.
     */
    public void insertSigningKey(McpSigningKey key) {
        McpSigningKeyRecord row = dslContext.newRecord(MCP_SIGNING_KEY);
        row.setKid(key.getKid());
        row.setAlgorithm(key.getAlgorithm());
        row.setPublicKey(key.getPublicKey());
        row.setPrivateKey(key.getPrivateKey());
        row.setEncrypted(key.getEncrypted());
        row.setStatus(key.getStatus());
        row.store();
    }
}
