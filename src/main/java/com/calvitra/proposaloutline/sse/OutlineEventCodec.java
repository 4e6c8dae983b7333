/*
 * Encodes outline stream events as JSON envelopes that always carry the enum name and a UTC
 * timestamp. Structured event types merge a JSON object from the message into the envelope. Other
 * types carry the message text, a fixed progress percentage where one is defined, and batch
 * numbers read from classifying messages. The serialized envelope is named after the lowercased
 * event type and tagged with schema version 1.
 */
package com.calvitra.proposaloutline.sse;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.sse.codec.EncodedEvent;
import com.calvitra.sse.codec.EventCodec;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/** Codec for the workspace-scoped outline stream. */
@Slf4j
@Component
@RequiredArgsConstructor
public class OutlineEventCodec implements EventCodec<OutlineSseEvent> {
    /**
     * Schema version stamped on every encoded event.
     */
    static final int SCHEMA_VERSION = 1;

    /** Matches "batch (\d+) of (\d+)" in a classification status message. */
    private static final Pattern BATCH_PROGRESS_PATTERN = Pattern.compile("batch (\\d+) of (\\d+)");

    private static final String EVENT_TYPE_KEY = "eventType";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String MESSAGE_KEY = "message";

    private final ObjectMapper objectMapper;

    @Override
    public EncodedEvent encode(OutlineSseEvent event) {
        Map<String, Object> envelope = buildEnvelope(event.type(), event.message());
        String json = serialize(envelope);
        // STREAMING_AND_CLASSIFYING becomes the name "streaming_and_classifying". The same JSON
        // string fills both payload arguments.
        return new EncodedEvent(event.type().name().toLowerCase(), SCHEMA_VERSION, json, json);
    }

    private Map<String, Object> buildEnvelope(ProposalOutlineEventType eventType, String message) {
        Map<String, Object> eventData = new HashMap<>();
        // Computed once so the reassignment below restores exactly the same value.
        String timestamp = OffsetDateTime.now(ZoneOffset.UTC).toString();
        eventData.put(EVENT_TYPE_KEY, eventType.name());
        eventData.put(TIMESTAMP_KEY, timestamp);

        if (carriesStructuredPayload(eventType)) {
            mergeJsonPayload(message, eventData);

            // Put eventType and timestamp again so the merged payload cannot override them.
            eventData.put(EVENT_TYPE_KEY, eventType.name());
            eventData.put(TIMESTAMP_KEY, timestamp);
        } else {
            eventData.put(MESSAGE_KEY, message);
            Integer progress = calculateProgress(eventType);
            if (progress != null) {
                eventData.put("progress", progress);
            }

            // find matches anywhere in the text, so "Classifying batch 3 of 8" yields batchCurrent
            // 3 and batchTotal 8. Non-matching text adds no batch keys.
            if (eventType == ProposalOutlineEventType.STREAMING_AND_CLASSIFYING && message != null) {
                Matcher matcher = BATCH_PROGRESS_PATTERN.matcher(message);
                if (matcher.find()) {
                    eventData.put("batchCurrent", Integer.parseInt(matcher.group(1)));
                    eventData.put("batchTotal", Integer.parseInt(matcher.group(2)));
                }
            }
        }

        return eventData;
    }

    /** True for events whose message payload is structured JSON; everything else carries plain message text. */
    private boolean carriesStructuredPayload(ProposalOutlineEventType eventType) {
        return eventType == ProposalOutlineEventType.DOCUMENT_PROGRESS
                || eventType == ProposalOutlineEventType.CLASSIFICATION_DETECTED
                || eventType == ProposalOutlineEventType.FAILED;
    }

    private void mergeJsonPayload(String json, Map<String, Object> eventData) {
        try {
            // Only a JSON object parses into the map. Plain text or a JSON array throws, and the
            // fallback stores the raw string under the message key.
            Map<String, Object> parsed = objectMapper.readValue(json, new TypeReference<>() {});
            eventData.putAll(parsed);
        } catch (Exception e) {
            log.debug("Payload was not valid JSON, using raw message: {}", e.getMessage());
            eventData.put(MESSAGE_KEY, json);
        }
    }

    private String serialize(Map<String, Object> eventData) {
        try {
            return objectMapper.writeValueAsString(eventData);
        } catch (Exception e) {
            // Wraps Jackson's checked exception so encode declares no checked exceptions.
            throw new IllegalArgumentException("Outline SSE envelope could not be serialized", e);
        }
    }

    private Integer calculateProgress(ProposalOutlineEventType eventType) {
        // The switch expression has no default, so a new enum constant fails compilation until it
        // is mapped here.
        return switch (eventType) {
            case STARTED -> 0;
            case STREAMING_AND_CLASSIFYING -> 25;
            case GENERATING_OUTLINE -> 50;
            case PARSING_RESPONSE -> 75;
            case SAVING_RESULTS -> 90;
            case COMPLETED -> 100;
            // Null means no progress key is written for these types.
            case FAILED, CLARIFICATION_REQUIRED, DOCUMENT_PROGRESS, CLASSIFICATION_DETECTED,
                    STILL_PROCESSING, TYPE_REVIEW_READY, REQ_REVIEW_READY -> null;
        };
    }
}
