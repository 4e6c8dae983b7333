/*
 * One row of sse_message_acknowledgments: a message delivered to a connection.
 */
package com.calvitra.sse.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SseMessageAcknowledgment {
    private Integer id;
    /**
     * Holds the message's text messageId, not its numeric id; acknowledgments are written only for
     * messages that were stored and so have an id.
     */
    private String messageId;
    private String connectionId;
    private LocalDateTime deliveredAt;
    /**
     * The random id the delivering service instance picked at startup.
     */
    private String deliveryInstanceId;
    /**
     * Always written as 0 by the shown delivery path.
     */
    private Integer retryCount;
}
