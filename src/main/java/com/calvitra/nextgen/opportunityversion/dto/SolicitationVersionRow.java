package com.calvitra.nextgen.opportunityversion.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * One row of a solicitation version history, one notice per row. Versions are
 * ordinal and the newest (highest versionNo) is current.
 */
public record SolicitationVersionRow(
        String id,
        int versionNo,
        String origin,
        @JsonFormat(shape = JsonFormat.Shape.STRING)
        OffsetDateTime sourcePostedDate,
        String kind,
        String noticeType,
        @JsonProperty("isCurrent")
        boolean isCurrent,
        List<OpportunityVersionRow.ChangeSummary> changeSummary) {
}
