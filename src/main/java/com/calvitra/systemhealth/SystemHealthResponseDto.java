/*
 * The system health report: overall status, when it was made, the product's version and build
 * date, and the health of each dependency by name (api, rag, db, chatLLM, taLLM, outlineLLM,
 * fetcher).
 */
package com.calvitra.systemhealth;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemHealthResponseDto {

    private OverallStatus status;
    private OffsetDateTime timestamp;
    private OffsetDateTime buildDate;
    private String appVersion;
    private Map<String, ServiceHealthDto> services;
}
