package com.calvitra.opportunitiesfetcher.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;

/**
 * A dataset as the opportunities fetcher describes it: its status ("ready" once the content can be
 * downloaded), the day it was published and the SHA-256 of its content.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LatestDatasetResponse(String status, LocalDate date, String sha256) {

    public boolean isReady() {
        return "ready".equalsIgnoreCase(status);
    }
}
