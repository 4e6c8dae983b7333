/*
 * Hashes the options that shape a text scan into a hex digest: language, both sentence thresholds,
 * the flattened whitelist, the hyphenation exceptions and the watchwords. of() collects them in a
 * map, serializes it with a mapper that sorts map keys, and hashes the text with
 * DocumentEditorUtil.sha256Hex. The watchword JSON is parsed first, so its key order and spacing
 * do not change the digest.
 */
package com.calvitra.vtapi.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.calvitra.nextgen.util.DocumentEditorUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fingerprints the text-axis scan options as a SHA-256 hex digest. Canonicalised:
 * map keys are sorted, so two maps with the same entries in different orders yield the
 * same digest, while changing a word cap, whitelist entry, or watchword changes it.
 * Array order stays significant.
 */
public final class ScanInputFingerprint {

    /**
     * ORDER_MAP_ENTRIES_BY_KEYS also sorts the keys of maps parsed from the watchword JSON. This
     * means neither insertion order nor source key order reaches the hash.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);

    private ScanInputFingerprint() {
    }

    /**
     * @param options the text-axis scan options
     * @return a stable SHA-256 hex digest of the scan-shaping inputs
     */
    public static String of(ScanOptions options) {
        // options must be non-null. A null threshold or language serializes as JSON null, so a
        // missing value hashes differently from any set value.
        Map<String, Object> inputs = new LinkedHashMap<>();
        inputs.put("language", options.documentLanguage());
        inputs.put("long", options.longSentenceWordCount());
        inputs.put("veryLong", options.veryLongSentenceWordCount());
        inputs.put("whitelist", options.flatWhitelist());
        inputs.put("hyphenationExceptions", options.flatHyphenationExceptions());
        // With no watchword lists, flatWatchwordsJson returns "[]", which is not blank and parses
        // to an empty list. That gives the same digest as the blank case.
        inputs.put("watchwords", canonicalWatchwords(options.flatWatchwordsJson()));
        try {
            return DocumentEditorUtil.sha256Hex(OBJECT_MAPPER.writeValueAsString(inputs));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("failed to serialize scan inputs", e);
        }
    }

    /**
     * Parses the watchwords JSON so key order and formatting do not defeat the
     * canonicalisation; a blank value becomes an empty list, and a value that does not
     * parse is used as the raw string.
     */
    private static Object canonicalWatchwords(String watchwordsJson) {
        if (watchwordsJson == null || watchwordsJson.isBlank()) {
            return List.<Object>of();
        }
        try {
            return OBJECT_MAPPER.readValue(watchwordsJson, Object.class);
        } catch (JsonProcessingException e) {
            // Unparseable text is hashed as a string, so here any change in whitespace or key
            // order does change the digest.
            return watchwordsJson;
        }
    }
}
