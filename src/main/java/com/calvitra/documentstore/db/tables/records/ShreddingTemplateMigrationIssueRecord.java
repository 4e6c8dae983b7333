/*
 * Holds one row of the ShreddingTemplateMigrationIssue table as a jOOQ updatable record. Each
 * setter writes a column by its position in that table's field list, and the matching getter reads
 * the same position back with a cast. The constructors bind the record to the table, and the
 * initialising ones then fill all six positions in order and reset change flags.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Raw and unchecked warnings come from the cast in key(); this-escape comes from constructors
 * calling the public setters before the object is fully built.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class ShreddingTemplateMigrationIssueRecord extends UpdatableRecordImpl<ShreddingTemplateMigrationIssueRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Long value) {
        set(0, value);
    }

    public Long getId() {
        // Position 0 is id and position 5 is loggedAt. If the table's column order changes, every
        // setter, getter and constructor step must be renumbered together, or a getter's cast
        // fails with ClassCastException.
        return (Long) get(0);
    }

    public void setShreddingReportId(Integer value) {
        set(1, value);
    }

    public Integer getShreddingReportId() {
        return (Integer) get(1);
    }

    public void setMigration(String value) {
        set(2, value);
    }

    public String getMigration() {
        return (String) get(2);
    }

    public void setReason(String value) {
        set(3, value);
    }

    public String getReason() {
        return (String) get(3);
    }

    public void setSqlState(String value) {
        set(4, value);
    }

    public String getSqlState() {
        return (String) get(4);
    }

    public void setLoggedAt(OffsetDateTime value) {
        set(5, value);
    }

    public OffsetDateTime getLoggedAt() {
        return (OffsetDateTime) get(5);
    }

    @Override
    public Record1<Long> key() {
        return (Record1) super.key();
    }

    public ShreddingTemplateMigrationIssueRecord() {
        super(ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE);
    }

    public ShreddingTemplateMigrationIssueRecord(Long id, Integer shreddingReportId, String migration, String reason, String sqlState, OffsetDateTime loggedAt) {
        super(ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE);

        setId(id);
        setShreddingReportId(shreddingReportId);
        setMigration(migration);
        setReason(reason);
        setSqlState(sqlState);
        setLoggedAt(loggedAt);
        // Each setter above marks its field as changed; this call then resets those flags
        // according to which values are null, which shapes the columns a later insert or update
        // includes.
        resetChangedOnNotNull();
    }

    public ShreddingTemplateMigrationIssueRecord(com.calvitra.documentstore.db.tables.pojos.ShreddingTemplateMigrationIssue value) {
        super(ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE);

        // A null POJO skips every setter, leaving the record as empty as the no-argument
        // constructor leaves it.
        if (value != null) {
            setId(value.getId());
            setShreddingReportId(value.getShreddingReportId());
            setMigration(value.getMigration());
            setReason(value.getReason());
            setSqlState(value.getSqlState());
            setLoggedAt(value.getLoggedAt());
            resetChangedOnNotNull();
        }
    }
}
