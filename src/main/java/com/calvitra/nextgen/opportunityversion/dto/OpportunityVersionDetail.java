/*
 * Nested records are shared with the solicitation DTOs: FieldChange serves both change lists and
 * Links the external URLs.
 */
package com.calvitra.nextgen.opportunityversion.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * A single opportunity version: its stored snapshot, the changes it introduced,
 * the changes relative to the current version, and the documents of its import run.
 */
public record OpportunityVersionDetail(
        OpportunityVersionRow version,
        JsonNode snapshot,
        List<FieldChange> changes,
        List<FieldChange> comparedWithCurrent,
        List<VersionDocument> documents,
        Links links) {

    /**
     * One field's before/after value.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record FieldChange(String field, String label, Object previous, Object current) {
    }

    /**
     * id is the run's document record id, nextgenDocumentId may be null, and importStatus is
     * filled from that record's processing status.
     */
    public record VersionDocument(long id, Integer nextgenDocumentId, String name, String importStatus) {
    }

    /**
     * samGov is null when the snapshot's link is missing or blank.
     */
    public record Links(String samGov, String piee) {
    }
}
