/*
 * One row of sse_connections: an enhanced SSE stream opened by a user on one instance, optionally
 * tied to a flow.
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
public class SseConnection {
    private Integer id;
    private String connectionId;
    private String userId;
    private String instanceId;
    private String flowId;
    private Boolean isActive;
    private LocalDateTime createdAt;
    private LocalDateTime lastHeartbeat;
    private LocalDateTime closedAt;
}
