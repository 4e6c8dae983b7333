package com.calvitra.opportunitiesfetcher.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One attachment of a notice on the fetcher: its id, file name and download status ("ready",
 * "failed", "skipped", or still pending), with the reason for a failure or skip.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AttachmentItem(String attachmentId, String name, String status, String reason) {

    public boolean isReady() {
        return "ready".equalsIgnoreCase(status);
    }

    public boolean isFailed() {
        return "failed".equalsIgnoreCase(status);
    }

    public boolean isSkipped() {
        return "skipped".equalsIgnoreCase(status);
    }
}
