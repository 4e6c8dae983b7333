/*
 * Records that an SSE message reached a connection, using the generated
 * SSE_MESSAGE_ACKNOWLEDGMENTS table. save upserts one row per message and connection pair, so
 * repeated deliveries update that row rather than add rows. The row is read back through RETURNING
 * and mapped to the entity by mapToEntity. deleteOldAcknowledgments prunes rows by delivery time.
 */
package com.calvitra.sse.repository;

import static com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS;

import com.calvitra.sse.entity.SseMessageAcknowledgment;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for acknowledgment operations using jOOQ
 */
@Repository
@RequiredArgsConstructor
@Slf4j
public class SseMessageAcknowledgmentRepository {

    private final DSLContext dslContext;

    /**
     * Save an acknowledgment
     */
    @Transactional
    public SseMessageAcknowledgment save(SseMessageAcknowledgment acknowledgment) {
        // A first delivery stores the given retry count, or 0 when it is null. A repeat for the
        // same message_id and connection_id refreshes delivered_at and adds one to the stored
        // count, so 0 becomes 1 on the second acknowledgment and 2 on the third.
        try {
            // Build insert query with returning clause and conflict handling
            var query = dslContext.insertInto(SSE_MESSAGE_ACKNOWLEDGMENTS)
                    .set(SSE_MESSAGE_ACKNOWLEDGMENTS.MESSAGE_ID, acknowledgment.getMessageId())
                    .set(SSE_MESSAGE_ACKNOWLEDGMENTS.CONNECTION_ID, acknowledgment.getConnectionId())
                    .set(SSE_MESSAGE_ACKNOWLEDGMENTS.DELIVERED_AT, LocalDateTime.now())
                    .set(SSE_MESSAGE_ACKNOWLEDGMENTS.DELIVERY_INSTANCE_ID, acknowledgment.getDeliveryInstanceId())
                    .set(SSE_MESSAGE_ACKNOWLEDGMENTS.RETRY_COUNT, acknowledgment.getRetryCount() != null ? acknowledgment.getRetryCount() : 0)
                    .onConflict(SSE_MESSAGE_ACKNOWLEDGMENTS.MESSAGE_ID, SSE_MESSAGE_ACKNOWLEDGMENTS.CONNECTION_ID)
                    .doUpdate()
                    .set(SSE_MESSAGE_ACKNOWLEDGMENTS.DELIVERED_AT, LocalDateTime.now())
                    .set(SSE_MESSAGE_ACKNOWLEDGMENTS.RETRY_COUNT, SSE_MESSAGE_ACKNOWLEDGMENTS.RETRY_COUNT.plus(1));

            var record = query.returning(
                SSE_MESSAGE_ACKNOWLEDGMENTS.ID,
                SSE_MESSAGE_ACKNOWLEDGMENTS.MESSAGE_ID,
                SSE_MESSAGE_ACKNOWLEDGMENTS.CONNECTION_ID,
                SSE_MESSAGE_ACKNOWLEDGMENTS.DELIVERED_AT,
                SSE_MESSAGE_ACKNOWLEDGMENTS.DELIVERY_INSTANCE_ID,
                SSE_MESSAGE_ACKNOWLEDGMENTS.RETRY_COUNT
            ).fetchOne();
            
            // The null check throws inside the try block, so the catch below wraps it again and
            // callers see it as the cause.
            if (record == null) {
                throw new RuntimeException("Failed to save acknowledgment");
            }
            
            return mapToEntity(record);
            
        } catch (Exception e) {
            // Every failure leaves as a RuntimeException, which marks the Spring transaction for
            // rollback.
            log.error("Error saving acknowledgment", e);
            throw new RuntimeException("Failed to save acknowledgment", e);
        }
    }

    /**
     * Delete old acknowledgments
     */
    @Transactional
    public void deleteOldAcknowledgments(LocalDateTime before) {
        // The comparison is strict, so rows delivered exactly at the cutoff are kept.
        var query = dslContext.deleteFrom(SSE_MESSAGE_ACKNOWLEDGMENTS)
                .where(SSE_MESSAGE_ACKNOWLEDGMENTS.DELIVERED_AT.lessThan(before));
        
        query.execute();
    }

    /**
     * Map a jOOQ record to entity
     */
    private SseMessageAcknowledgment mapToEntity(org.jooq.Record recordData) {
        // The timestamp is read as java.sql.Timestamp and then turned into LocalDateTime; a null
        // stays null.
        Timestamp deliveredAt = recordData.get(SSE_MESSAGE_ACKNOWLEDGMENTS.DELIVERED_AT, Timestamp.class);
        
        return SseMessageAcknowledgment.builder()
                .id(recordData.get(SSE_MESSAGE_ACKNOWLEDGMENTS.ID))
                .messageId(recordData.get(SSE_MESSAGE_ACKNOWLEDGMENTS.MESSAGE_ID))
                .connectionId(recordData.get(SSE_MESSAGE_ACKNOWLEDGMENTS.CONNECTION_ID))
                .deliveredAt(deliveredAt != null ? deliveredAt.toLocalDateTime() : null)
                .deliveryInstanceId(recordData.get(SSE_MESSAGE_ACKNOWLEDGMENTS.DELIVERY_INSTANCE_ID))
                .retryCount(recordData.get(SSE_MESSAGE_ACKNOWLEDGMENTS.RETRY_COUNT))
                .build();
    }
}
