/*
 * Holds one mcp_signing_key row as a jOOQ updatable record with seven positional value slots. Each
 * slot is read and written through a typed getter and setter pair, and the key is a single String.
 * Every setter writes to the slot index that matches the column order of
 * McpSigningKey.MCP_SIGNING_KEY, the table that all three constructors bind. The two initialising
 * constructors fill every slot in that order and then reset change flags. A record built this way
 * is detached, so it must be attached to a configuration before store, update or delete can reach
 * the database.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.McpSigningKey;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The suppressions cover the raw Record1 cast in key() and the constructors' calls to overridable
 * setters, which javac's this-escape lint would otherwise report.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class McpSigningKeyRecord extends UpdatableRecordImpl<McpSigningKeyRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>mcp_signing_key.kid</code>.
     */
    public void setKid(String value) {
        set(0, value);
    }

    /**
     * Getter for <code>mcp_signing_key.kid</code>.
     */
    public String getKid() {
        // Each getter casts the Object held in its slot, and the cast holds as long as values
        // enter through the typed setter with the same index.
        return (String) get(0);
    }

    /**
     * Setter for <code>mcp_signing_key.algorithm</code>.
     */
    public void setAlgorithm(String value) {
        set(1, value);
    }

    /**
     * Getter for <code>mcp_signing_key.algorithm</code>.
     */
    public String getAlgorithm() {
        return (String) get(1);
    }

    /**
     * Setter for <code>mcp_signing_key.public_key</code>.
     */
    public void setPublicKey(String value) {
        set(2, value);
    }

    /**
     * Getter for <code>mcp_signing_key.public_key</code>.
     */
    public String getPublicKey() {
        // The key material is held as a String, so any binary key must already be text-encoded
        // before setPublicKey or setPrivateKey stores it.
        return (String) get(2);
    }

    /**
     * Setter for <code>mcp_signing_key.private_key</code>.
     */
    public void setPrivateKey(String value) {
        set(3, value);
    }

    /**
     * Getter for <code>mcp_signing_key.private_key</code>.
     */
    public String getPrivateKey() {
        return (String) get(3);
    }

    /**
     * Setter for <code>mcp_signing_key.encrypted</code>.
     */
    public void setEncrypted(Boolean value) {
        set(4, value);
    }

    /**
     * Getter for <code>mcp_signing_key.encrypted</code>.
     */
    public Boolean getEncrypted() {
        // The value is boxed and may be null, so unboxing the result straight into a boolean
        // throws NullPointerException.
        return (Boolean) get(4);
    }

    /**
     * Setter for <code>mcp_signing_key.status</code>.
     */
    public void setStatus(String value) {
        set(5, value);
    }

    /**
     * Getter for <code>mcp_signing_key.status</code>.
     */
    public String getStatus() {
        return (String) get(5);
    }

    /**
     * Setter for <code>mcp_signing_key.created_at</code>.
     */
    public void setCreatedAt(OffsetDateTime value) {
        set(6, value);
    }

    /**
     * Getter for <code>mcp_signing_key.created_at</code>.
     */
    public OffsetDateTime getCreatedAt() {
        return (OffsetDateTime) get(6);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<String> key() {
        // Narrows the generic key record to its one-column form, so callers read the String key
        // without casting; the raw cast is unchecked and relies on the table declaring a
        // one-column String key.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached McpSigningKeyRecord
     */
    public McpSigningKeyRecord() {
        super(McpSigningKey.MCP_SIGNING_KEY);
    }

    /**
     * Create a detached, initialised McpSigningKeyRecord
     */
    public McpSigningKeyRecord(String kid, String algorithm, String publicKey, String privateKey, Boolean encrypted, String status, OffsetDateTime createdAt) {
        // Binding the table first sets up the seven slots, and the setters that follow index into
        // them.
        super(McpSigningKey.MCP_SIGNING_KEY);

        setKid(kid);
        setAlgorithm(algorithm);
        setPublicKey(publicKey);
        setPrivateKey(privateKey);
        setEncrypted(encrypted);
        setStatus(status);
        setCreatedAt(createdAt);
        // Runs only after all seven setters have been called, because it acts on the change flags
        // those calls raise.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised McpSigningKeyRecord
     */
    public McpSigningKeyRecord(com.calvitra.documentstore.db.tables.pojos.McpSigningKey value) {
        super(McpSigningKey.MCP_SIGNING_KEY);

        // A null POJO leaves every slot null and skips the flag reset, which gives the same state
        // as the no-argument constructor.
        if (value != null) {
            setKid(value.getKid());
            setAlgorithm(value.getAlgorithm());
            setPublicKey(value.getPublicKey());
            setPrivateKey(value.getPrivateKey());
            setEncrypted(value.getEncrypted());
            setStatus(value.getStatus());
            setCreatedAt(value.getCreatedAt());
            resetChangedOnNotNull();
        }
    }
}
