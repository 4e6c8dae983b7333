/*
 * Holds one row of the SseFlowOwner table as a jOOQ updatable record of five positional columns,
 * with flowId first at position 0. The constructors bind to the table, set all positions in order
 * and reset change flags. The getters cast each position back to its column type.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SseFlowOwner;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseFlowOwnerRecord extends UpdatableRecordImpl<SseFlowOwnerRecord> {

    private static final long serialVersionUID = 1L;

    public void setFlowId(String value) {
        set(0, value);
    }

    public String getFlowId() {
        return (String) get(0);
    }

    public void setUsername(String value) {
        set(1, value);
    }

    public String getUsername() {
        return (String) get(1);
    }

    public void setWorkspaceId(Integer value) {
        set(2, value);
    }

    public Integer getWorkspaceId() {
        // workspaceId is a boxed Integer and returns null when unset.
        return (Integer) get(2);
    }

    public void setCreatedAt(OffsetDateTime value) {
        set(3, value);
    }

    public OffsetDateTime getCreatedAt() {
        return (OffsetDateTime) get(3);
    }

    public void setLastUsedAt(OffsetDateTime value) {
        set(4, value);
    }

    public OffsetDateTime getLastUsedAt() {
        return (OffsetDateTime) get(4);
    }

    @Override
    public Record1<String> key() {
        // flowId and username are both String, and the raw cast does not check which one forms the
        // key.
        return (Record1) super.key();
    }

    public SseFlowOwnerRecord() {
        super(SseFlowOwner.SSE_FLOW_OWNER);
    }

    // flowId and username share a type, so passing them in reverse order compiles unnoticed.
    public SseFlowOwnerRecord(String flowId, String username, Integer workspaceId, OffsetDateTime createdAt, OffsetDateTime lastUsedAt) {
        super(SseFlowOwner.SSE_FLOW_OWNER);

        setFlowId(flowId);
        setUsername(username);
        setWorkspaceId(workspaceId);
        setCreatedAt(createdAt);
        setLastUsedAt(lastUsedAt);
        // This resets the change flags the five setters raised, according to which values are
        // null.
        resetChangedOnNotNull();
    }

    public SseFlowOwnerRecord(com.calvitra.documentstore.db.tables.pojos.SseFlowOwner value) {
        super(SseFlowOwner.SSE_FLOW_OWNER);

        // For a null POJO the record stays empty.
        if (value != null) {
            setFlowId(value.getFlowId());
            setUsername(value.getUsername());
            setWorkspaceId(value.getWorkspaceId());
            setCreatedAt(value.getCreatedAt());
            setLastUsedAt(value.getLastUsedAt());
            resetChangedOnNotNull();
        }
    }
}
