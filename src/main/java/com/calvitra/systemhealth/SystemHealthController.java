/*
 * GET /api/system-health: the health of the program's dependencies (NLP API, RAG, database, the
 * chat, analysis and outline LLMs, the opportunities fetcher) and the overall status.
 */
package com.calvitra.systemhealth;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
public class SystemHealthController {

    private final SystemHealthService systemHealthService;

    @GetMapping(value = "/api/system-health", produces = MediaType.APPLICATION_JSON_VALUE)
    public SystemHealthResponseDto checkHealth() {
        return systemHealthService.checkHealth();
    }
}
