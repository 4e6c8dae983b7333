/*
 * Holds one cloud_licenses row as a mutable jOOQ record whose typed getters and setters read and
 * write values by column position. The inherited set call also flags a column as changed, and
 * those flags decide what a later store writes. key exposes the single-column primary key. The
 * constructors build detached records that are empty, filled from values, or copied from the
 * matching POJO.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.CloudLicenses;

import java.time.LocalDate;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class CloudLicensesRecord extends UpdatableRecordImpl<CloudLicensesRecord> {

  private static final long serialVersionUID = 1L;

  /**
   * Setter for {@code public.cloud_licenses.id}.
   */
  public void setId(Integer value) {
    set(0, value);
  }

  /**
   * Getter for {@code public.cloud_licenses.id}.
   */
  public Integer getId() {
    // Position 0 must match the column order of CLOUD_LICENSES, and every accessor in this class
    // depends on that order.
    return (Integer) get(0);
  }

  /**
   * Setter for {@code public.cloud_licenses.workspace_id}.
   */
  public void setWorkspaceId(Integer value) {
    set(1, value);
  }

  /**
   * Getter for {@code public.cloud_licenses.workspace_id}.
   */
  public Integer getWorkspaceId() {
    return (Integer) get(1);
  }

  /**
   * Setter for {@code public.cloud_licenses.number_users}.
   */
  public void setNumberUsers(Short value) {
    set(2, value);
  }

  /**
   * Getter for {@code public.cloud_licenses.number_users}.
   */
  public Short getNumberUsers() {
    // Typed Short, so number_users cannot hold a value above 32767 here.
    return (Short) get(2);
  }

  /**
   * Setter for {@code public.cloud_licenses.expiry_date}.
   */
  public void setExpiryDate(LocalDate value) {
    set(3, value);
  }

  /**
   * Getter for {@code public.cloud_licenses.expiry_date}.
   */
  public LocalDate getExpiryDate() {
    return (LocalDate) get(3);
  }

  /**
   * Setter for {@code public.cloud_licenses.license_type}.
   */
  public void setLicenseType(String value) {
    set(4, value);
  }

  /**
   * Getter for {@code public.cloud_licenses.license_type}.
   */
  public String getLicenseType() {
    return (String) get(4);
  }

  // -------------------------------------------------------------------------
  // Primary key information
  // -------------------------------------------------------------------------

  @Override
  public Record1<Integer> key() {
    // The raw cast narrows the inherited key to one Integer column, which matches the table's
    // one-column primary key.
    return (Record1) super.key();
  }

  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------

  /**
   * Create a detached CloudLicensesRecord
   */
  public CloudLicensesRecord() {
    super(CloudLicenses.CLOUD_LICENSES);
  }

  /**
   * Create a detached, initialised CloudLicensesRecord
   */
  public CloudLicensesRecord(Integer id, Integer workspaceId, Short numberUsers, LocalDate expiryDate, String licenseType) {
    super(CloudLicenses.CLOUD_LICENSES);

    setId(id);
    setWorkspaceId(workspaceId);
    setNumberUsers(numberUsers);
    setExpiryDate(expiryDate);
    setLicenseType(licenseType);
    // Clears the changed flag on every column that is still null, so an insert leaves those
    // columns out rather than writing explicit nulls; a null id, for example, is omitted.
    resetChangedOnNotNull();
  }

  /**
   * Create a detached, initialised CloudLicensesRecord
   */
  public CloudLicensesRecord(com.calvitra.documentstore.db.tables.pojos.CloudLicenses value) {
    super(CloudLicenses.CLOUD_LICENSES);

    // With a null POJO nothing is set, which gives the same empty, unchanged record as the
    // no-argument constructor.
    if (value != null) {
      setId(value.getId());
      setWorkspaceId(value.getWorkspaceId());
      setNumberUsers(value.getNumberUsers());
      setExpiryDate(value.getExpiryDate());
      setLicenseType(value.getLicenseType());
      resetChangedOnNotNull();
    }
  }
}
