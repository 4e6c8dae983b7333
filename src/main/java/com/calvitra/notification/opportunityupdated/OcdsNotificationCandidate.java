package com.calvitra.notification.opportunityupdated;

import java.time.OffsetDateTime;

/**
 * An OCDS-tracked opportunity that may need an update notification: the tracked and source
 * summaries to compare, the latest release, and the tracked opportunity's identity.
 */
public record OcdsNotificationCandidate(
        int opportunityId,
        int workspaceId,
        OcdsOpportunitySummary tracked,
        OcdsOpportunitySummary source,
        String latestReleaseId,
        OffsetDateTime latestReleaseDate) {
}
