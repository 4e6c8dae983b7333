/*
 * Parses the JSON columns of version records with the injected ObjectMapper. Change lists become
 * FieldChange records, snapshots become trees, and links are read from snapshot fields. Parse
 * failures are rethrown as unchecked IllegalStateException, so callers declare no JSON exceptions.
 */
package com.calvitra.nextgen.opportunityversion.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.nextgen.opportunityversion.dto.OpportunityVersionDetail;
import com.calvitra.nextgen.opportunityversion.dto.OpportunityVersionRow;
import com.calvitra.nextgen.util.PieeLinks;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.JSONB;
import org.springframework.stereotype.Component;

/** Reads the JSONB columns of the version tables (changes, snapshot blobs). */
@Component
@RequiredArgsConstructor
class VersionJsonReader {

    /**
     * The anonymous subclass keeps the List element type at runtime, so Jackson builds FieldChange
     * records rather than maps.
     */
    private static final TypeReference<List<OpportunityVersionDetail.FieldChange>> CHANGES_TYPE =
            new TypeReference<>() {};

    private final ObjectMapper objectMapper;

    /**
     * Expects a JSON array; properties FieldChange does not declare are ignored because of its
     * annotation.
     */
    List<OpportunityVersionDetail.FieldChange> changes(JSONB changes) {
        try {
            return objectMapper.readValue(changes.data(), CHANGES_TYPE);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable opportunity version changes", e);
        }
    }

    /**
     * Keeps only field and label, in the stored order.
     */
    List<OpportunityVersionRow.ChangeSummary> changeSummary(JSONB changes) {
        return changes(changes).stream()
                .map(change -> new OpportunityVersionRow.ChangeSummary(change.field(), change.label()))
                .toList();
    }

    JsonNode snapshot(JSONB snapshot) {
        try {
            return objectMapper.readTree(snapshot.data());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable opportunity version snapshot", e);
        }
    }

    /** External links carried on the snapshot blob (SAM.gov link; PIEE public notice). */
    static OpportunityVersionDetail.Links links(JsonNode snapshot) {
        // asText(null) yields null when link is missing; a blank link is turned into null below.
        String samGov = snapshot.path("link").asText(null);
        String piee = PieeLinks.publicNoticeUrl(
                snapshot.path("pieeNoticeId").asText(null),
                snapshot.path("type").asText(null));
        return new OpportunityVersionDetail.Links(
                samGov == null || samGov.isBlank() ? null : samGov,
                piee);
    }
}
