package com.calvitra.rag.service;

/**
 * Result of probing the RAG service's health endpoint.
 *
 * @param available whether it answered {@code {"status":"UP"}}
 * @param version   the version the service reports, if any
 * @param message   why it is unavailable; null when available
 */
public record RagHealthStatus(boolean available, String version, String message) {
}
