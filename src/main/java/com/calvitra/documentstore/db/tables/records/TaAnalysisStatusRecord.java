/*
 * Holds one row of TA_ANALYSIS_STATUS as an updatable jOOQ record with a single Integer primary
 * key. Each row carries a taAnalysesId, start and completion times, a processingStatus string with
 * an error message and code, a processingInstanceId, and quartzJobName, quartzJobGroup and
 * quartzInstanceName values. Accessors map onto positions 0 to 10. Note that errorCode sits last
 * at 10, apart from errorMessage at 5, so positional constructor calls must follow that order.
 * Setters mark fields changed for a later store or update, and the constructors leave the record
 * detached.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.TaAnalysisStatus;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class TaAnalysisStatusRecord extends UpdatableRecordImpl<TaAnalysisStatusRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Integer value) {
        set(0, value);
    }

    public Integer getId() {
        return (Integer) get(0);
    }

    public void setTaAnalysesId(Integer value) {
        set(1, value);
    }

    public Integer getTaAnalysesId() {
        return (Integer) get(1);
    }

    public void setStartedAt(OffsetDateTime value) {
        set(2, value);
    }

    public OffsetDateTime getStartedAt() {
        return (OffsetDateTime) get(2);
    }

    public void setCompletedAt(OffsetDateTime value) {
        set(3, value);
    }

    public OffsetDateTime getCompletedAt() {
        // Null when unset or when the column is null. Nothing here ties it to startedAt or
        // processingStatus, so keeping them consistent is up to callers.
        return (OffsetDateTime) get(3);
    }

    public void setProcessingStatus(String value) {
        set(4, value);
    }

    public String getProcessingStatus() {
        // A plain String with no enum check, so any text set here is stored as is, and comparisons
        // elsewhere must match its exact spelling.
        return (String) get(4);
    }

    public void setErrorMessage(String value) {
        set(5, value);
    }

    public String getErrorMessage() {
        return (String) get(5);
    }

    public void setProcessingInstanceId(String value) {
        set(6, value);
    }

    public String getProcessingInstanceId() {
        return (String) get(6);
    }

    public void setQuartzJobName(String value) {
        set(7, value);
    }

    public String getQuartzJobName() {
        return (String) get(7);
    }

    public void setQuartzJobGroup(String value) {
        set(8, value);
    }

    public String getQuartzJobGroup() {
        return (String) get(8);
    }

    public void setQuartzInstanceName(String value) {
        set(9, value);
    }

    public String getQuartzInstanceName() {
        return (String) get(9);
    }

    public void setErrorCode(String value) {
        set(10, value);
    }

    public String getErrorCode() {
        return (String) get(10);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Integer> key() {
        // Narrows to the single Integer key column. Since both id and taAnalysesId are Integers,
        // the type alone does not say which one it is.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached TaAnalysisStatusRecord
     */
    public TaAnalysisStatusRecord() {
        super(TaAnalysisStatus.TA_ANALYSIS_STATUS);
    }

    /**
     * Create a detached, initialised TaAnalysisStatusRecord
     */
    public TaAnalysisStatusRecord(Integer id, Integer taAnalysesId, OffsetDateTime startedAt, OffsetDateTime completedAt, String processingStatus, String errorMessage, String processingInstanceId, String quartzJobName, String quartzJobGroup, String quartzInstanceName, String errorCode) {
        super(TaAnalysisStatus.TA_ANALYSIS_STATUS);

        setId(id);
        setTaAnalysesId(taAnalysesId);
        setStartedAt(startedAt);
        setCompletedAt(completedAt);
        setProcessingStatus(processingStatus);
        setErrorMessage(errorMessage);
        setProcessingInstanceId(processingInstanceId);
        setQuartzJobName(quartzJobName);
        setQuartzJobGroup(quartzJobGroup);
        setQuartzInstanceName(quartzInstanceName);
        setErrorCode(errorCode);
        // After all eleven setters, this clears changed flags on null fields of NOT NULL columns,
        // so an insert from a mostly empty status row leaves those columns to database defaults.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised TaAnalysisStatusRecord
     */
    public TaAnalysisStatusRecord(com.calvitra.documentstore.db.tables.pojos.TaAnalysisStatus value) {
        super(TaAnalysisStatus.TA_ANALYSIS_STATUS);

        // A null POJO leaves every field null and nothing flagged as changed.
        if (value != null) {
            setId(value.getId());
            setTaAnalysesId(value.getTaAnalysesId());
            setStartedAt(value.getStartedAt());
            setCompletedAt(value.getCompletedAt());
            setProcessingStatus(value.getProcessingStatus());
            setErrorMessage(value.getErrorMessage());
            setProcessingInstanceId(value.getProcessingInstanceId());
            setQuartzJobName(value.getQuartzJobName());
            setQuartzJobGroup(value.getQuartzJobGroup());
            setQuartzInstanceName(value.getQuartzInstanceName());
            setErrorCode(value.getErrorCode());
            resetChangedOnNotNull();
        }
    }
}
