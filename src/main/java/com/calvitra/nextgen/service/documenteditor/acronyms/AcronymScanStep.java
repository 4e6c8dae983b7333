/*
 * Runs the acronym extractor on a finished VT API scan's paragraphs. It packages the outcome as
 * stored columns: the AcronymScanResult JSON plus a fingerprint of the guide's acronym ignore
 * terms. The ignored set and the inconsistent groups are read back from the same extractor
 * instance after extraction, so extraction must run first. Any exception becomes a failed result
 * instead of propagating, so the caller's scan store still goes ahead.
 */
package com.calvitra.nextgen.service.documenteditor.acronyms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.acronym.ScanParagraph;
import com.calvitra.acronym.entity.Acronym;
import com.calvitra.nextgen.repository.AcronymScanColumns;
import com.calvitra.styleguide.service.EffectiveStyleGuide;
import com.calvitra.vtapi.model.AcronymInputFingerprint;
import com.calvitra.vtapi.model.ParagraphAnalysis;
import com.calvitra.vtapi.model.ScanResult;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Runs the acronym check on a completed VT API scan, using the scan's paragraphs as the
 * document text.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AcronymScanStep {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final ObjectProvider<AcronymExtractor> extractorProvider;

    /**
     * Extracts the acronyms and returns the serialized result together with the fingerprint of
     * the guide's acronym ignore terms. Any failure is stored as a failed acronym check.
     */
    public AcronymScanColumns run(ScanResult result, EffectiveStyleGuide guide) {
        try {
            // A new lookup on every call; the instance is not held in a field.
            AcronymExtractor extractor = extractorProvider.getObject();
            // Extraction uses effectiveAcronymIgnores, while the fingerprint is taken from
            // acronymIgnoreTerms.
            List<Acronym> acronyms = extractor.extractFromScanParagraphs(
                    scanParagraphs(result), guide.effectiveAcronymIgnores());
            // Fold the engine's inconsistent-form groups in so the stored result carries the
            // findings outside the per-spelling entries.
            AcronymScanResult built = AcronymScanResultBuilder.build(
                    acronyms, extractor.getIgnoredAcronyms(), extractor.getInconsistentGroups());
            return new AcronymScanColumns(
                    OBJECT_MAPPER.writeValueAsString(built), AcronymInputFingerprint.of(guide.acronymIgnoreTerms()));
        } catch (Exception e) {
            // Catching Exception also covers provider lookup and serialization failures.
            log.warn("Acronym extraction failed for scanId={}; storing the acronym check as failed",
                    result.scanId(), e);
            return failedColumns();
        }
    }

    /** A failed result carries no input fingerprint. */
    private static AcronymScanColumns failedColumns() {
        try {
            // The fingerprint is null for a failed result.
            return new AcronymScanColumns(OBJECT_MAPPER.writeValueAsString(AcronymScanResult.failure()), null);
        } catch (JsonProcessingException e) {
            // Not expected for this fixed result.
            return AcronymScanColumns.NONE;
        }
    }

    private static List<ScanParagraph> scanParagraphs(ScanResult result) {
        // Null paragraphs become an empty list, and null text becomes an empty string, so the
        // extractor always gets non-null text.
        List<ParagraphAnalysis> paragraphs = result.paragraphs() == null ? List.of() : result.paragraphs();
        return paragraphs.stream()
                .map(p -> new ScanParagraph(p.id(), p.counter(), p.text() == null ? "" : p.text()))
                .toList();
    }
}
