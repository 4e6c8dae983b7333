/*
 * Holds one row of the SseRunAudience table as a jOOQ updatable record of two columns, runId at
 * position 0 and userId at position 1. The constructors set both columns and reset change flags.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SseRunAudience;

import java.util.UUID;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseRunAudienceRecord extends UpdatableRecordImpl<SseRunAudienceRecord> {

    private static final long serialVersionUID = 1L;

    public void setRunId(UUID value) {
        set(0, value);
    }

    public UUID getRunId() {
        return (UUID) get(0);
    }

    public void setUserId(String value) {
        set(1, value);
    }

    public String getUserId() {
        return (String) get(1);
    }

    @Override
    public Record2<UUID, String> key() {
        // Its types, UUID then String, match both columns, so the key covers the whole row.
        return (Record2) super.key();
    }

    public SseRunAudienceRecord() {
        super(SseRunAudience.SSE_RUN_AUDIENCE);
    }

    public SseRunAudienceRecord(UUID runId, String userId) {
        super(SseRunAudience.SSE_RUN_AUDIENCE);

        setRunId(runId);
        setUserId(userId);
        // This resets the flags raised by the two setters according to which values are null.
        resetChangedOnNotNull();
    }

    public SseRunAudienceRecord(com.calvitra.documentstore.db.tables.pojos.SseRunAudience value) {
        super(SseRunAudience.SSE_RUN_AUDIENCE);

        // A null POJO leaves both columns unset.
        if (value != null) {
            setRunId(value.getRunId());
            setUserId(value.getUserId());
            resetChangedOnNotNull();
        }
    }
}
