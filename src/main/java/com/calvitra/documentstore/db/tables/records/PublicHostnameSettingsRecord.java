/*
 * Holds one row of public.public_hostname_settings as a jOOQ record with five positional slots: a
 * Short id, the hostname, its source, and who updated it and when. Typed accessors use fixed
 * indexes 0 to 4. key returns the single Short key. The constructors bind the record to
 * PublicHostnameSettings.PUBLIC_HOSTNAME_SETTINGS and finish with resetChangedOnNotNull.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.PublicHostnameSettings;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Silences the unchecked and raw-type warnings raised by the Record1 cast in key.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes"})
public class PublicHostnameSettingsRecord extends UpdatableRecordImpl<PublicHostnameSettingsRecord> {

    private static final long serialVersionUID = 1L;

    // The id is a Short, not an Integer, so an int argument needs an explicit cast, for example
    // setId((short) 1).
    public void setId(Short value) {
        set(0, value);
    }

    public Short getId() {
        return (Short) get(0);
    }

    public void setHostname(String value) {
        set(1, value);
    }

    public String getHostname() {
        return (String) get(1);
    }

    public void setSource(String value) {
        set(2, value);
    }

    public String getSource() {
        return (String) get(2);
    }

    // Not set automatically; callers must supply the update time themselves.
    public void setUpdatedAt(OffsetDateTime value) {
        set(3, value);
    }

    public OffsetDateTime getUpdatedAt() {
        return (OffsetDateTime) get(3);
    }

    public void setUpdatedBy(String value) {
        set(4, value);
    }

    public String getUpdatedBy() {
        return (String) get(4);
    }

    @Override
    public Record1<Short> key() {
        // The raw cast narrows the key record to its single Short value.
        return (Record1) super.key();
    }

    public PublicHostnameSettingsRecord() {
        super(PublicHostnameSettings.PUBLIC_HOSTNAME_SETTINGS);
    }

    public PublicHostnameSettingsRecord(
        Short id,
        String hostname,
        String source,
        OffsetDateTime updatedAt,
        String updatedBy
    ) {
        super(PublicHostnameSettings.PUBLIC_HOSTNAME_SETTINGS);

        setId(id);
        setHostname(hostname);
        setSource(source);
        setUpdatedAt(updatedAt);
        setUpdatedBy(updatedBy);
        // Clears changed flags on null values in NOT NULL columns, so an insert leaves those
        // columns to the database defaults.
        resetChangedOnNotNull();
    }

    public PublicHostnameSettingsRecord(
        com.calvitra.documentstore.db.tables.pojos.PublicHostnameSettings value
    ) {
        super(PublicHostnameSettings.PUBLIC_HOSTNAME_SETTINGS);

        // A null POJO yields an empty, unchanged record.
        if (value != null) {
            setId(value.getId());
            setHostname(value.getHostname());
            setSource(value.getSource());
            setUpdatedAt(value.getUpdatedAt());
            setUpdatedBy(value.getUpdatedBy());
            resetChangedOnNotNull();
        }
    }
}
