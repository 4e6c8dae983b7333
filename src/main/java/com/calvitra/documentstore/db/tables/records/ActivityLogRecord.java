/*
 * Holds one ACTIVITY_LOG row as a jOOQ updatable record with fifteen columns at fixed positions 0
 * to 14 and a Long primary key. Typed setters write their position and flag it as changed, so a
 * store sends only touched columns, and getters cast the stored object back to the column type.
 * Rows are built empty, from all fifteen values, or copied from the ActivityLog pojo. Both filled
 * constructors then call resetChangedOnNotNull so that nulls in non-nullable columns are not sent
 * on insert.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ActivityLog;

import java.time.OffsetDateTime;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ActivityLogRecord extends UpdatableRecordImpl<ActivityLogRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Long value) {
        set(0, value);
    }

    public Long getId() {
        // The cast to Long depends on position 0 of ACTIVITY_LOG being a bigint-typed column; if
        // the table definition changes without this class, the cast fails at runtime with
        // ClassCastException.
        return (Long) get(0);
    }

    public void setEventTimestamp(OffsetDateTime value) {
        set(1, value);
    }

    public OffsetDateTime getEventTimestamp() {
        // OffsetDateTime keeps the offset along with the instant, so two timestamps for the same
        // instant but with different offsets are not equal under equals. Use isEqual or compareTo
        // to compare them as moments.
        return (OffsetDateTime) get(1);
    }

    public void setActorUserName(String value) {
        set(2, value);
    }

    public String getActorUserName() {
        return (String) get(2);
    }

    public void setWorkspaceId(Integer value) {
        set(3, value);
    }

    public Integer getWorkspaceId() {
        // Integer here while ownerId and entityId are strings, so callers must convert identifiers
        // to the type each column declares.
        return (Integer) get(3);
    }

    public void setArea(String value) {
        set(4, value);
    }

    public String getArea() {
        return (String) get(4);
    }

    public void setSubArea(String value) {
        set(5, value);
    }

    public String getSubArea() {
        return (String) get(5);
    }

    public void setAction(String value) {
        set(6, value);
    }

    public String getAction() {
        return (String) get(6);
    }

    public void setEntityType(String value) {
        set(7, value);
    }

    public String getEntityType() {
        return (String) get(7);
    }

    public void setDescription(String value) {
        set(8, value);
    }

    public String getDescription() {
        return (String) get(8);
    }

    public void setMetadata(JSONB value) {
        set(9, value);
    }

    public JSONB getMetadata() {
        // Returns jOOQ's JSONB wrapper around the stored JSON text, or null; the record neither
        // parses nor validates it.
        return (JSONB) get(9);
    }

    public void setSource(String value) {
        set(10, value);
    }

    public String getSource() {
        return (String) get(10);
    }

    public void setOwnerType(String value) {
        set(11, value);
    }

    public String getOwnerType() {
        return (String) get(11);
    }

    public void setOwnerId(String value) {
        set(12, value);
    }

    public String getOwnerId() {
        return (String) get(12);
    }

    public void setEntityId(String value) {
        set(13, value);
    }

    public String getEntityId() {
        return (String) get(13);
    }

    public void setBackfilled(Boolean value) {
        set(14, value);
    }

    public Boolean getBackfilled() {
        // Boxed Boolean, so null is a possible third state besides true and false, and unboxing it
        // without a check throws NullPointerException.
        return (Boolean) get(14);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key() {
        // The cast to Record1<Long> holds only while the primary key is a single Long column.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached ActivityLogRecord
     */
    public ActivityLogRecord() {
        // No configuration is attached, so persisting requires attaching the record to a
        // DSLContext; until then all fifteen fields read as null.
        super(ActivityLog.ACTIVITY_LOG);
    }

    /**
     * Create a detached, initialised ActivityLogRecord
     */
    public ActivityLogRecord(Long id, OffsetDateTime eventTimestamp, String actorUserName, Integer workspaceId, String area, String subArea, String action, String entityType, String description, JSONB metadata, String source, String ownerType, String ownerId, String entityId, Boolean backfilled) {
        // Argument order matches column positions 0 to 14. Many neighbouring parameters are
        // Strings, such as area, subArea, action and entityType, so a swap compiles silently.
        super(ActivityLog.ACTIVITY_LOG);

        setId(id);
        setEventTimestamp(eventTimestamp);
        setActorUserName(actorUserName);
        setWorkspaceId(workspaceId);
        setArea(area);
        setSubArea(subArea);
        setAction(action);
        setEntityType(entityType);
        setDescription(description);
        setMetadata(metadata);
        setSource(source);
        setOwnerType(ownerType);
        setOwnerId(ownerId);
        setEntityId(entityId);
        setBackfilled(backfilled);
        // The setters flagged every column as changed, including nulls. This call drops the flag
        // for null values in non-nullable columns so the database can apply its defaults on
        // insert.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised ActivityLogRecord
     */
    public ActivityLogRecord(com.calvitra.documentstore.db.tables.pojos.ActivityLog value) {
        super(ActivityLog.ACTIVITY_LOG);

        // A null pojo yields an empty, unflagged record instead of an exception.
        if (value != null) {
            setId(value.getId());
            setEventTimestamp(value.getEventTimestamp());
            setActorUserName(value.getActorUserName());
            setWorkspaceId(value.getWorkspaceId());
            setArea(value.getArea());
            setSubArea(value.getSubArea());
            setAction(value.getAction());
            setEntityType(value.getEntityType());
            setDescription(value.getDescription());
            setMetadata(value.getMetadata());
            setSource(value.getSource());
            setOwnerType(value.getOwnerType());
            setOwnerId(value.getOwnerId());
            setEntityId(value.getEntityId());
            setBackfilled(value.getBackfilled());
            resetChangedOnNotNull();
        }
    }
}
