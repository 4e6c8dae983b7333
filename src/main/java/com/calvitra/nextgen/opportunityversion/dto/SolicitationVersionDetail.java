package com.calvitra.nextgen.opportunityversion.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * One version of a solicitation: the stored snapshot, the changes it introduced,
 * and the changes relative to the current version.
 */
public record SolicitationVersionDetail(
        SolicitationVersionRow version,
        JsonNode snapshot,
        List<OpportunityVersionDetail.FieldChange> changes,
        List<OpportunityVersionDetail.FieldChange> comparedWithCurrent,
        OpportunityVersionDetail.Links links) {
}
