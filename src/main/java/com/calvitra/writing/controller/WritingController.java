/*
 * Exposes the writing endpoints: rephrase and simplify return server-sent event streams, while
 * paragraph scoring returns a plain JSON list of grades. Each handler only unpacks the request and
 * delegates, sending rephrase and simplify to the writing service and scoring to the paragraph
 * scoring service. Errors thrown before a stream opens are turned into plain-text responses by the
 * writing controller advice, which is limited to this package.
 */
package com.calvitra.writing.controller;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.vtapi.exception.VtApiException;
import com.calvitra.writing.dto.RephraseRequest;
import com.calvitra.writing.dto.SimplifyRequest;
import com.calvitra.writing.service.ParagraphScoringService;
import com.calvitra.writing.service.WritingService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * REST controller for Writing Assistant features.
 * Provides endpoints for text rephrasing and simplification with streaming support,
 * and for paragraph readability scoring.
 */
@RestController
@RequestMapping("/writing")
@RequiredArgsConstructor
@Slf4j
public class WritingController {

    /**
     * Both services are injected through the Lombok-generated constructor over these final fields.
     */
    private final WritingService writingService;
    private final ParagraphScoringService paragraphScoringService;

    /**
     * Rephrases the provided text with suggestion history for regeneration.
     *
     * <p>Streams rephrase suggestions back to the client as {@code text/event-stream}
     * via {@link SseEmitter} (see {@link com.calvitra.writing.sse.WritingSseEvent}).
     *
     * @param request the {@link RephraseRequest} containing:
     *                - text: The text to rephrase (required, cannot be null or empty)
     *                - previousSuggestions: Previous rephrase suggestions to avoid repeating
     *                - targetKey: Optional target key used to scope the streaming session slot
     * @return An {@link SseEmitter} streaming rephrase suggestions
     */
    @PostMapping(value = "/rephrase", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter rephrase(@RequestBody RephraseRequest request) {
        // The returned emitter is already open, and the LLM output is written to it later from the
        // async service, so this method returns before any suggestion exists. Blank text or a
        // spent per-user rate limit raises a WritingException before the stream opens.
        return writingService.rephrase(request.text(), request.previousSuggestions(), request.targetKey());
    }

    /**
     * Scores the provided paragraphs using VT API and returns grade level only scores.
     * This endpoint does not call any AI service, only VT API is used for scoring. The Flesch-Kincaid
     * grade level is used for English text and the LIX grade level for other languages.
     *
     * <p>The VT API scan request is built for readability only.
     * </p>
     *
     * @param paragraphs the list of paragraphs to be scored.
     * @param entityType optional type of the document entity whose style guide applies.
     * @param entityId   optional id of the document entity whose style guide applies.
     * @return the list of scores for the given paragraphs.
     * @throws VtApiException if there's error while scoring paragraphs from VT api.
     */
    @PostMapping("/scoreParagraphs")
    public ResponseEntity<List<Float>> scoreParagraphs(
            @RequestBody String[] paragraphs,
            @RequestParam(required = false) DocumentEntityType entityType,
            @RequestParam(required = false) Integer entityId)
            throws VtApiException {
        // The body is a JSON array of strings. entityType and entityId pick a style guide only
        // when both are given; otherwise the unlinked guide is used. The list holds one grade for
        // each paragraph the scan reports, ordered by paragraph index.
        return ResponseEntity.ok(paragraphScoringService.scoreParagraphs(paragraphs, entityType, entityId));
    }

    /**
     * Returns a single simplified version of the provided selection context.
     * The backend selects the temperature based on the issue type
     * and calls the configured model once.
     *
     * @param request the {@link SimplifyRequest} containing the selected text,
     *                surrounding paragraph context, selected-only issue text,
     *                detected issue type, and previous single-simplify
     *                suggestions to avoid repeating.
     * @return an {@link SseEmitter} streaming the simplified suggestion for the selected range.
     */
    @PostMapping(value = "/simplify", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter simplify(@RequestBody SimplifyRequest request) {
        // The whole request is passed on so the service can use its issue type, context and
        // sentence budget. The temperature is chosen in the async service, not here.
        return writingService.simplify(request);
    }
}
