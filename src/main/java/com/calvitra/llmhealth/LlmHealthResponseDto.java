/*
 * Mutable Lombok bean that is serialised as the LLM health endpoint's JSON and built through its
 * builder or either constructor.
 */
package com.calvitra.llmhealth;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** JSON body of {@code GET /api/llm/health}. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LlmHealthResponseDto {
    private boolean available;
    private String provider;
    private OffsetDateTime checkedAt;
    /**
     * Null fields are left out of the JSON, while available is a primitive and is written even
     * when false.
     */
    private String message;
}
