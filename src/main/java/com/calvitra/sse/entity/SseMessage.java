/*
 * One row of sse_messages: an event kept for delivery and replay, addressed to a connection, a
 * user or a flow, with its JSON payload.
 */
package com.calvitra.sse.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.postgresql.util.PGobject;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SseMessage {
    private Integer id;
    private String messageId;
    private String connectionId;
    private String userId;
    private String flowId;
    private String eventType;
    private PGobject payload;
    private String instanceId;
    private String idempotencyKey;
    private LocalDateTime createdAt;
}
