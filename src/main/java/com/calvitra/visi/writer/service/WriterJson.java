/*
 * Converts Writer chat-history values to and from jOOQ JSONB with the shared ObjectMapper, so
 * every column uses the same mapper settings. Null writes as a null column, and reads back as
 * null, an empty map or an empty list. Mapper errors become IllegalArgumentException when writing
 * and IllegalStateException when reading.
 */
package com.calvitra.visi.writer.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.visi.dto.ClarificationAnswer;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jooq.JSONB;
import org.springframework.stereotype.Component;

/**
 * One place for the Writer feature's stored JSON.
 */
@Component
@RequiredArgsConstructor
public class WriterJson {

    /**
     * These type tokens keep the generic element types, so lists and maps read back as
     * ClarificationAnswer and String values rather than untyped maps.
     */
    private static final TypeReference<List<ClarificationAnswer>> CLARIFICATIONS =
            new TypeReference<>() {};

    private static final TypeReference<Map<String, String>> STRING_MAP =
            new TypeReference<>() {};

    private final ObjectMapper objectMapper;

    public JSONB write(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return JSONB.valueOf(objectMapper.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not serialise chat history data", e);
        }
    }

    /** Null when the prompt carried no answers, so the column keeps meaning "no clarifications". */
    public JSONB writeClarifications(List<ClarificationAnswer> clarifications) {
        // Null and empty lists both store null, and readClarifications turns null back into an
        // empty list, so both round-trip the same way.
        return clarifications == null || clarifications.isEmpty() ? null : write(clarifications);
    }

    public <T> T read(JSONB stored, Class<T> type) {
        if (stored == null) {
            return null;
        }
        try {
            return objectMapper.readValue(stored.data(), type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not read stored chat history data", e);
        }
    }

    public Map<String, String> readStringMap(JSONB stored) {
        if (stored == null) {
            // A null column reads as an empty, immutable map, so callers need no null check.
            return Map.of();
        }
        try {
            return objectMapper.readValue(stored.data(), STRING_MAP);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not read stored page params", e);
        }
    }

    public List<ClarificationAnswer> readClarifications(JSONB stored) {
        if (stored == null) {
            return List.of();
        }
        try {
            return objectMapper.readValue(stored.data(), CLARIFICATIONS);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not read stored clarification answers", e);
        }
    }
}
