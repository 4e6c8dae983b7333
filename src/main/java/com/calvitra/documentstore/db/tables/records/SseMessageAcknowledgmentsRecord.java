/*
 * Represents one row of the SseMessageAcknowledgments table as a jOOQ updatable record of six
 * columns addressed by position, from id at 0 to retryCount at 5. Getters cast the stored value
 * back to each column's Java type. The initialising constructors fill every position in order and
 * then reset change flags before the record is stored.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SseMessageAcknowledgments;

import java.time.LocalDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseMessageAcknowledgmentsRecord extends UpdatableRecordImpl<SseMessageAcknowledgmentsRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Integer value) {
        set(0, value);
    }

    public Integer getId() {
        return (Integer) get(0);
    }

    public void setMessageId(String value) {
        set(1, value);
    }

    public String getMessageId() {
        return (String) get(1);
    }

    public void setConnectionId(String value) {
        set(2, value);
    }

    public String getConnectionId() {
        return (String) get(2);
    }

    public void setDeliveredAt(LocalDateTime value) {
        set(3, value);
    }

    public LocalDateTime getDeliveredAt() {
        // deliveredAt is a LocalDateTime with no offset, so it is only comparable with times
        // written in the same zone.
        return (LocalDateTime) get(3);
    }

    public void setDeliveryInstanceId(String value) {
        set(4, value);
    }

    public String getDeliveryInstanceId() {
        return (String) get(4);
    }

    public void setRetryCount(Integer value) {
        set(5, value);
    }

    public Integer getRetryCount() {
        // retryCount is a boxed Integer that is null when unset, so computing retryCount + 1
        // without a null check throws NullPointerException.
        return (Integer) get(5);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------
    @Override
    public Record1<Integer> key() {
        // Both id and retryCount are Integer; the unchecked cast does not tell them apart, and the
        // table definition names the key.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------
    /**
     * Create a detached SseMessageAcknowledgmentsRecord
     */
    public SseMessageAcknowledgmentsRecord() {
        super(SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS);
    }

    /**
     * Create a detached, initialised SseMessageAcknowledgmentsRecord
     */
    public SseMessageAcknowledgmentsRecord(Integer id, String messageId, String connectionId, LocalDateTime deliveredAt, String deliveryInstanceId, Integer retryCount) {
        super(SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS);

        setId(id);
        setMessageId(messageId);
        setConnectionId(connectionId);
        setDeliveredAt(deliveredAt);
        setDeliveryInstanceId(deliveryInstanceId);
        setRetryCount(retryCount);
        // This resets the flags raised by the six setters according to which values are null.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised SseMessageAcknowledgmentsRecord
     */
    public SseMessageAcknowledgmentsRecord(com.calvitra.documentstore.db.tables.pojos.SseMessageAcknowledgments value) {
        super(SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS);

        // A null POJO leaves all six positions unset.
        if (value != null) {
            setId(value.getId());
            setMessageId(value.getMessageId());
            setConnectionId(value.getConnectionId());
            setDeliveredAt(value.getDeliveredAt());
            setDeliveryInstanceId(value.getDeliveryInstanceId());
            setRetryCount(value.getRetryCount());
            resetChangedOnNotNull();
        }
    }
}
