package com.calvitra.opportunitiesfetcher;

/** Whether the opportunities fetcher answered its health check, its version, and why not. */
public record FetcherHealthStatus(boolean available, String version, String message) {
}
