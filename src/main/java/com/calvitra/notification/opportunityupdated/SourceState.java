package com.calvitra.notification.opportunityupdated;

import java.time.OffsetDateTime;

/**
 * The source-tracking state of a tracked opportunity: the last imported notice id, its posted
 * date, and the origin it was imported from.
 */
public record SourceState(String lastImportedNoticeId, OffsetDateTime lastImportedPostedDate, String lastImportedOrigin) {
}
