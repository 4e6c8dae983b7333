/*
 * Dates are written as strings, and @JsonProperty fixes the JSON names isCurrent and
 * isBeforeTracking on the boolean components.
 */
package com.calvitra.nextgen.opportunityversion.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * One row of the opportunity version-history listing. isCurrent marks the newest
 * version; isBeforeTracking marks a version of kind BACKFILL. changeSummary lists
 * the fields that changed in this version.
 */
public record OpportunityVersionRow(
        long id,
        int versionNo,
        String noticeId,
        String origin,
        @JsonFormat(shape = JsonFormat.Shape.STRING)
        OffsetDateTime sourcePostedDate,
        @JsonFormat(shape = JsonFormat.Shape.STRING)
        OffsetDateTime recordedAt,
        String kind,
        String noticeType,
        @JsonProperty("isCurrent")
        boolean isCurrent,
        @JsonProperty("isBeforeTracking")
        boolean isBeforeTracking,
        List<ChangeSummary> changeSummary,
        int documentCount) {

    /**
     * Field and label of one change, with the before and after values of FieldChange dropped.
     */
    public record ChangeSummary(String field, String label) {
    }
}
