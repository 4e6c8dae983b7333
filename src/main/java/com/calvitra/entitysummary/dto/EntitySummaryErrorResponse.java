package com.calvitra.entitysummary.dto;

/**
 * JSON error body for a summary request that fails.
 */
public record EntitySummaryErrorResponse(String errorCode, String message) {
}
