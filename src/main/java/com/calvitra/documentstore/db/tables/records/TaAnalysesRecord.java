/*
 * Holds one row of TA_ANALYSES as an updatable jOOQ record with a single Integer primary key. The
 * row carries owner and workspace ids, a TaOwnerType value, a name, description and request
 * source, creation audit values, and two JSONB blobs for contracts and the last score. Accessors
 * read and write fixed positions 0 to 10, setters flag their field as changed for later store or
 * update calls, and every constructor leaves the record detached.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.TaAnalyses;

import java.time.OffsetDateTime;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class TaAnalysesRecord extends UpdatableRecordImpl<TaAnalysesRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Integer value) {
        set(0, value);
    }

    public Integer getId() {
        return (Integer) get(0);
    }

    public void setOwnerId(Integer value) {
        set(1, value);
    }

    public Integer getOwnerId() {
        return (Integer) get(1);
    }

    public void setWorkspaceId(Integer value) {
        set(2, value);
    }

    public Integer getWorkspaceId() {
        return (Integer) get(2);
    }

    public void setName(String value) {
        set(3, value);
    }

    public String getName() {
        return (String) get(3);
    }

    public void setDescription(String value) {
        set(4, value);
    }

    public String getDescription() {
        return (String) get(4);
    }

    public void setCreatedBy(String value) {
        set(5, value);
    }

    public String getCreatedBy() {
        return (String) get(5);
    }

    public void setCreatedAt(OffsetDateTime value) {
        set(6, value);
    }

    // OffsetDateTime keeps the offset along with the time, unlike the LocalDateTime stamps of the
    // settings records. Comparisons across records should therefore use isBefore, isAfter or
    // toInstant rather than field-by-field equality.
    public OffsetDateTime getCreatedAt() {
        return (OffsetDateTime) get(6);
    }

    public void setContracts(JSONB value) {
        set(7, value);
    }

    public JSONB getContracts() {
        return (JSONB) get(7);
    }

    public void setLastScore(JSONB value) {
        set(8, value);
    }

    // Returns null for an unset field or a null column; otherwise the wrapper's data() gives raw
    // JSON text to parse.
    public JSONB getLastScore() {
        return (JSONB) get(8);
    }

    public void setOwnerType(TaOwnerType value) {
        set(9, value);
    }

    // The cast assumes position 9 holds a TaOwnerType; null comes back for an unset field or a
    // null column.
    public TaOwnerType getOwnerType() {
        return (TaOwnerType) get(9);
    }

    public void setRequestSource(String value) {
        set(10, value);
    }

    public String getRequestSource() {
        return (String) get(10);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Integer> key() {
        // The single Integer key is one of the three Integer fields (id, ownerId, workspaceId),
        // and the cast depends on the key having exactly one column.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached TaAnalysesRecord
     */
    public TaAnalysesRecord() {
        super(TaAnalyses.TA_ANALYSES);
    }

    /**
     * Create a detached, initialised TaAnalysesRecord
     */
    public TaAnalysesRecord(Integer id, Integer ownerId, Integer workspaceId, String name, String description, String createdBy, OffsetDateTime createdAt, JSONB contracts, JSONB lastScore, TaOwnerType ownerType, String requestSource) {
        super(TaAnalyses.TA_ANALYSES);

        setId(id);
        setOwnerId(ownerId);
        setWorkspaceId(workspaceId);
        setName(name);
        setDescription(description);
        setCreatedBy(createdBy);
        setCreatedAt(createdAt);
        setContracts(contracts);
        setLastScore(lastScore);
        setOwnerType(ownerType);
        setRequestSource(requestSource);
        // Comes after all eleven setters, since they would undo an earlier reset. It clears the
        // changed flag on null fields of NOT NULL columns, so an insert can leave those columns to
        // database defaults.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised TaAnalysesRecord
     */
    public TaAnalysesRecord(com.calvitra.documentstore.db.tables.pojos.TaAnalyses value) {
        super(TaAnalyses.TA_ANALYSES);

        // Null input gives an empty, unchanged record instead of a NullPointerException.
        if (value != null) {
            setId(value.getId());
            setOwnerId(value.getOwnerId());
            setWorkspaceId(value.getWorkspaceId());
            setName(value.getName());
            setDescription(value.getDescription());
            setCreatedBy(value.getCreatedBy());
            setCreatedAt(value.getCreatedAt());
            setContracts(value.getContracts());
            setLastScore(value.getLastScore());
            setOwnerType(value.getOwnerType());
            setRequestSource(value.getRequestSource());
            resetChangedOnNotNull();
        }
    }
}
