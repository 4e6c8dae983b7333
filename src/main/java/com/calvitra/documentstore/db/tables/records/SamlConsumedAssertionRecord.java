/*
 * Represents one row of saml_consumed_assertion as an updatable jOOQ record with two slots: the
 * String assertion_id at index 0 and the OffsetDateTime expires_at at index 1.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SamlConsumedAssertion;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Table that holds a list of assertions we have consumed.
 * 
 *
 */
public class SamlConsumedAssertionRecord extends UpdatableRecordImpl<com.calvitra.documentstore.db.tables.records.SamlConsumedAssertionRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.saml_consumed_assertion.assertion_id</code>.
	 */
	public void setAssertionId(String value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.saml_consumed_assertion.assertion_id</code>.
	 */
	public String getAssertionId() {
		return (String) get(0);
	}

	/**
	 * Setter for <code>public.saml_consumed_assertion.expires_at</code>.
	 */
	public void setExpiresAt(OffsetDateTime value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.saml_consumed_assertion.expires_at</code>.
	 */
	public OffsetDateTime getExpiresAt() {
		return (OffsetDateTime) get(1);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<String> key() {
		// Narrowed to Record1 of String. assertion_id is the only String slot, so the key is that
		// column, and two records with the same assertion id share one key.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached SamlConsumedAssertionRecord
	 */
	public SamlConsumedAssertionRecord() {
		super(SamlConsumedAssertion.SAML_CONSUMED_ASSERTION);
	}

	/**
	 * Create a detached, initialised SamlConsumedAssertionRecord
	 */
	public SamlConsumedAssertionRecord(String assertionId, OffsetDateTime expiresAt) {
		// assertionId goes to slot 0 and expiresAt to slot 1 before the changed flags are reset.
		super(SamlConsumedAssertion.SAML_CONSUMED_ASSERTION);

		set(0, assertionId);
		set(1, expiresAt);
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised SamlConsumedAssertionRecord
	 */
	public SamlConsumedAssertionRecord(com.calvitra.documentstore.db.tables.pojos.SamlConsumedAssertion value) {
		super(SamlConsumedAssertion.SAML_CONSUMED_ASSERTION);

		// A null pojo leaves both slots unset and skips the reset.
		if (value != null) {
			set(0, value.getAssertionId());
			set(1, value.getExpiresAt());
			resetChangedOnNotNull();
		}
	}
}
