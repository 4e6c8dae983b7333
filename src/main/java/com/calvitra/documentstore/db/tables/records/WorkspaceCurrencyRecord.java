/*
 * Holds one row of public.workspace_currency as a mutable jOOQ record with seven positional slots.
 * The primary key is a Long id rather than an Integer, so key() returns Record1<Long>. The row
 * holds a currency code, a BigDecimal rate, a default flag, and created and updated timestamps. It
 * is filled by setters, by the seven-argument constructor, or from the matching pojo, and both
 * filling constructors end with resetChangedOnNotNull.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.WorkspaceCurrency;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The raw Record1 cast in key() and the Object casts in the getters would otherwise produce
 * compiler warnings.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class WorkspaceCurrencyRecord extends UpdatableRecordImpl<WorkspaceCurrencyRecord> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>public.workspace_currency.id</code>.
	 */
	public void setId(Long value) {
		set(0, value);
	}

	/**
	 * Getter for <code>public.workspace_currency.id</code>.
	 */
	public Long getId() {
		// id is a Long, so code that passes an Integer id gets a compile error here rather than a
		// silent narrowing.
		return (Long) get(0);
	}

	/**
	 * Setter for <code>public.workspace_currency.workspace_id</code>.
	 */
	public void setWorkspaceId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>public.workspace_currency.workspace_id</code>.
	 */
	public Integer getWorkspaceId() {
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>public.workspace_currency.currency_code</code>.
	 */
	public void setCurrencyCode(String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>public.workspace_currency.currency_code</code>.
	 */
	public String getCurrencyCode() {
		return (String) get(2);
	}

	/**
	 * Setter for <code>public.workspace_currency.rate</code>.
	 */
	public void setRate(BigDecimal value) {
		set(3, value);
	}

	/**
	 * Getter for <code>public.workspace_currency.rate</code>.
	 */
	public BigDecimal getRate() {
		// The rate is a BigDecimal, so BigDecimal.equals also compares scale: 1.0 and 1.00 are not
		// equal. Use compareTo when comparing rates.
		return (BigDecimal) get(3);
	}

	/**
	 * Setter for <code>public.workspace_currency.is_default</code>.
	 */
	public void setIsDefault(Boolean value) {
		set(4, value);
	}

	/**
	 * Getter for <code>public.workspace_currency.is_default</code>.
	 */
	public Boolean getIsDefault() {
		// is_default is a boxed Boolean and may be null. Boolean.TRUE.equals(getIsDefault())
		// treats null as false without throwing.
		return (Boolean) get(4);
	}

	/**
	 * Setter for <code>public.workspace_currency.created_date</code>.
	 */
	public void setCreatedDate(OffsetDateTime value) {
		set(5, value);
	}

	/**
	 * Getter for <code>public.workspace_currency.created_date</code>.
	 */
	public OffsetDateTime getCreatedDate() {
		return (OffsetDateTime) get(5);
	}

	/**
	 * Setter for <code>public.workspace_currency.updated_date</code>.
	 */
	public void setUpdatedDate(OffsetDateTime value) {
		set(6, value);
	}

	/**
	 * Getter for <code>public.workspace_currency.updated_date</code>.
	 */
	public OffsetDateTime getUpdatedDate() {
		return (OffsetDateTime) get(6);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Record1<Long> key() {
		// The single Long id is narrowed to Record1<Long>. jOOQ uses it to locate the row on
		// update, delete and refresh.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached WorkspaceCurrencyRecord
	 */
	public WorkspaceCurrencyRecord() {
		// The record is detached and needs an attached Configuration before store, update or
		// delete.
		super(WorkspaceCurrency.WORKSPACE_CURRENCY);
	}

	/**
	 * Create a detached, initialised WorkspaceCurrencyRecord
	 */
	public WorkspaceCurrencyRecord(Long id, Integer workspaceId, String currencyCode, BigDecimal rate, Boolean isDefault,
			OffsetDateTime createdDate, OffsetDateTime updatedDate) {
		super(WorkspaceCurrency.WORKSPACE_CURRENCY);

		setId(id);
		setWorkspaceId(workspaceId);
		setCurrencyCode(currencyCode);
		setRate(rate);
		setIsDefault(isDefault);
		setCreatedDate(createdDate);
		setUpdatedDate(updatedDate);
		// Each setter marks its field as changed. This call clears the flag on null fields whose
		// column is NOT NULL, so an insert omits them instead of sending null.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised WorkspaceCurrencyRecord
	 */
	public WorkspaceCurrencyRecord(com.calvitra.documentstore.db.tables.pojos.WorkspaceCurrency value) {
		super(WorkspaceCurrency.WORKSPACE_CURRENCY);

		// A null pojo leaves every slot null, and because the reset is skipped no field is flagged
		// as changed.
		if (value != null) {
			setId(value.getId());
			setWorkspaceId(value.getWorkspaceId());
			setCurrencyCode(value.getCurrencyCode());
			setRate(value.getRate());
			setIsDefault(value.getIsDefault());
			setCreatedDate(value.getCreatedDate());
			setUpdatedDate(value.getUpdatedDate());
			resetChangedOnNotNull();
		}
	}
}
