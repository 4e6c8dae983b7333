/*
 * Scores paragraphs for readability through a single VT API scan of all the text joined together.
 * The caller's workspace and optional document entity select a style guide, which becomes
 * readability-only scan options. A missing default guide falls back to default options, while
 * other resolver misses become 404 errors. The language of the scan result decides whether each
 * paragraph's Flesch-Kincaid or LIX grade is returned, rounded to one decimal and sorted by
 * paragraph index.
 */
package com.calvitra.writing.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.nextgen.service.documenteditor.ScanOptionsFactory;
import com.calvitra.styleguide.exception.DefaultStyleGuideNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideEntityNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.service.EffectiveStyleGuide;
import com.calvitra.styleguide.service.StyleGuideResolver;
import com.calvitra.vtapi.exception.VtApiException;
import com.calvitra.vtapi.model.ParagraphAnalysis;
import com.calvitra.vtapi.model.ScanOptions;
import com.calvitra.vtapi.model.ScanResult;
import com.calvitra.vtapi.service.VtApiService;
import com.calvitra.writing.exception.WritingException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Scores paragraphs using VT API and returns readability-only results.
 *
 * <p>The VT API scan request is built with
 * {@link ScanOptionsFactory#buildForReadabilityOnly}. The service reads the Flesch-Kincaid or
 * LIX grade level from each paragraph's stats.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class ParagraphScoringService {

    /** Sentinel for "no specific entity" (unlinked writing). */
    private static final int NO_ENTITY_ID = 0;

    private final VtApiService vtApiService;
    private final StyleGuideResolver styleGuideResolver;
    private final ScanOptionsFactory scanOptionsFactory;
    private final ContextManagerService contextManagerService;

    /**
     * Scores the provided paragraphs and returns readability scores ordered by paragraph index. For
     * English documents it returns the Flesch-Kincaid grade level; for other languages
     * it returns the LIX grade level. Both are rounded to one decimal place.
     * No AI service is used; only the VT API is called.
     *
     * @param paragraphs the paragraphs to be scored.
     * @param entityType optional type of the document entity whose style guide applies.
     * @param entityId   optional id of the document entity whose style guide applies.
     * @return the grade level for each paragraph, ordered by paragraph index.
     * @throws VtApiException if there's an error while scoring paragraphs.
     */
    public List<Float> scoreParagraphs(String[] paragraphs, DocumentEntityType entityType, Integer entityId)
            throws VtApiException {
        // A null array is rejected with a WritingException, which the controller advice turns into
        // a plain-text response. An empty array still runs a scan of empty text.
        if (paragraphs == null) {
            throw new WritingException("Paragraphs cannot be null.");
        }

        log.debug("Scoring {} paragraphs", paragraphs.length);
        ScanOptions options = scanOptionsFor(entityType, entityId);
        StringBuilder textBuilder = new StringBuilder();
        // Every paragraph, the last one included, is followed by CRLF so the scan can split the
        // inputs apart. The returned list follows the scan's split, not the array length.
        Arrays.stream(paragraphs).forEach(paragraph -> textBuilder.append(paragraph).append("\r\n"));
        String text = textBuilder.toString();

        ScanResult result = vtApiService.scanText(text, options);
        // A null or non-EN language selects the LIX grade.
        final boolean isEnglish = result.language() != null && "EN".equalsIgnoreCase(result.language());
        // A null paragraph list gives an empty result instead of an exception.
        List<ParagraphAnalysis> paragraphList = result.paragraphs() != null ? result.paragraphs() : List.of();

        // Sorting by index makes the output follow paragraph order, whatever order the scan
        // returns them in.
        return paragraphList.stream()
                .sorted(Comparator.comparingInt(ParagraphAnalysis::index))
                .map(paragraphAnalysis -> isEnglish ? roundToOneDecimal(paragraphAnalysis.stats().fleschKincaidGradeLevel())
                        : roundToOneDecimal(paragraphAnalysis.stats().lixGradeLevel()))
                .toList();
    }

    /**
     * Builds readability-only scan options from the caller's style guide; if no default style guide
     * exists, falls back to default options.
     */
    private ScanOptions scanOptionsFor(DocumentEntityType entityType, Integer entityId) {
        // The workspace comes from the current request context and scopes the style-guide lookup.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        try {
            return scanOptionsFactory.buildForReadabilityOnly(resolveGuide(entityType, entityId, workspaceId));
        } catch (DefaultStyleGuideNotFoundException e) {
            log.warn("Scoring paragraphs with default scan options: {}", e.getMessage());
            return ScanOptions.defaults();
        }
    }

    /**
     * Resolves the effective guide for this caller's entity, or the unlinked guide if no entity is
     * given. Resolver misses are rethrown as {@link WritingException} with a 404 status.
     */
    private EffectiveStyleGuide resolveGuide(DocumentEntityType entityType, Integer entityId, int workspaceId) {
        // Both entity parameters are needed. If only one is given, the unlinked guide with entity
        // id 0 is used.
        boolean hasEntity = entityType != null && entityId != null;
        try {
            return hasEntity
                    ? styleGuideResolver.forDocumentEntity(entityType, entityId, workspaceId)
                    : styleGuideResolver.forDocumentEntity(DocumentEntityType.UNLINKED, NO_ENTITY_ID, workspaceId);
        } catch (StyleGuideEntityNotFoundException | StyleGuideNotFoundException e) {
            throw new WritingException(e.getMessage(), HttpStatus.NOT_FOUND);
        }
    }

    /** Rounds a raw readability grade to one decimal place for display. */
    private static float roundToOneDecimal(double value) {
        // Math.round works on the scaled value, and dividing by 10f restores one decimal. For
        // example, 8.46 becomes 84.6, rounds to 85 and returns 8.5.
        return Math.round(value * 10d) / 10f;
    }
}
