package com.calvitra.notification.opportunityupdated;

import java.time.OffsetDateTime;

import org.jooq.JSONB;

/** The fields of an OCDS opportunity compared when notifying on updates. */
public record OcdsOpportunitySummary(
        String title,
        String status,
        OffsetDateTime submissionDeadline,
        JSONB documents) {
}
