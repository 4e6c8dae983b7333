/*
 * Immutable value with one boolean flag, stale, reporting ingest status.
 */
package com.calvitra.samgov.dto;

public record SamGovIngestStatus(boolean stale) {}
