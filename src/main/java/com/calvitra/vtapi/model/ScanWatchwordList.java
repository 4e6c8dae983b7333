package com.calvitra.vtapi.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One named watchword list. The {@link #entries()} node is a raw watchword list value,
 * forwarded as is.
 */
public record ScanWatchwordList(String id, String name, JsonNode entries) {
}
