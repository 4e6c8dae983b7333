/*
 * One past event of a flow as the history endpoint returns it: its id, event type, payload and
 * when it was published (ISO-8601 text).
 */
package com.calvitra.sse.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SseMessageHistoryDto {
    private String messageId;
    private String eventType;
    private Map<String, Object> payload;
    private String timestamp;
}
