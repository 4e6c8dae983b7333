/*
 * Lombok-built data carrier for a created SSE connection, with accessors, builder and both
 * constructors; every identifier and the stream URL are strings.
 */
package com.calvitra.sse.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response DTO for SSE connection creation.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SseConnectionResponse {

    private String connectionId;
    private String userId;
    private String flowId;
    private String runId;
    private String streamUrl;
    private String instanceId;
}
