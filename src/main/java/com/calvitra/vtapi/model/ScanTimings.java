package com.calvitra.vtapi.model;

import java.time.Instant;

/**
 * Lifecycle timestamps of one scan; each is null when the vendor did not report it.
 */
public record ScanTimings(Instant created, Instant started, Instant completed) {
}
