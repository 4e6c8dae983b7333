package com.calvitra.service;

import java.time.OffsetDateTime;

/** The stored public host and how it was determined. */
public record StoredPublicHostname(String hostname, PublicHostnameSource source, OffsetDateTime updatedAt,
                                   String updatedBy) {
}
