/*
 * Deletes dynamically registered MCP OAuth clients that were never used, on a repeating schedule.
 * Each run computes a cutoff from the configured retention and hands it to the repository, which
 * does the deletion and reports how many rows it removed.
 */
package com.calvitra.mcp.service;

import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.dto.McpOAuthSettings;
import com.calvitra.mcp.repository.McpOAuthClientRepository;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Cleans up dynamically registered MCP OAuth clients that were issued but never used.
 *
 * <p>On a fixed hourly schedule this service deletes unused dynamically registered clients issued
 * before the configured retention window.</p>
 */
@Slf4j
@Service
@ConditionalOnMcpEnabled
@RequiredArgsConstructor
public class McpOAuthClientService {

    /**
     * 60 × 60 × 1000 = 3,600,000 ms. As fixedDelay it spaces runs one hour after the previous run
     * ends; as initialDelay it skips any run at startup.
     */
    private static final long ONE_HOUR_MILLIS = 60L * 60L * 1000L;

    private final McpOAuthClientRepository mcpOAuthClientRepository;
    private final McpOAuthSettings mcpOAuthSettings;

    /**
     * Hourly sweep deleting old unused dynamic clients. The cutoff is derived from the configured
     * retention window.
     */
    @Scheduled(fixedDelay = ONE_HOUR_MILLIS, initialDelay = ONE_HOUR_MILLIS)
    public void deleteUnusedDynamicallyRegisteredClients() {
        // Uses the server's local clock; with 24-hour retention, a run at 12:00 sets the cutoff to
        // 12:00 the previous day.
        LocalDateTime issuedBefore =
                LocalDateTime.now().minus(mcpOAuthSettings.unusedDynamicClientRetention());
        int deleted = mcpOAuthClientRepository.deleteUnusedDynamicallyRegisteredClients(issuedBefore);
        // Logs only when rows were deleted, so quiet runs produce no output.
        if (deleted > 0) {
            log.info("Deleted {} unused dynamically registered MCP OAuth clients issued before {}",
                    deleted, issuedBefore);
        }
    }
}
