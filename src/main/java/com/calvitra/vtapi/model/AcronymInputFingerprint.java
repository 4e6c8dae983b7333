/*
 * Computes a digest of the acronym-ignore terms so a stored digest can be compared with the
 * current terms. of() removes duplicates using AcronymIgnoreTerm equality and sorts the terms. It
 * turns each term into a two-key map, serializes the list as JSON and hashes it with
 * DocumentEditorUtil.sha256Hex. isStale recomputes that digest and compares it with the stored
 * one.
 */
package com.calvitra.vtapi.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.nextgen.util.DocumentEditorUtil;
import com.calvitra.styleguide.service.EffectiveStyleGuide.AcronymIgnoreTerm;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fingerprints the acronym-ignore inputs (each entry's {@code word} and {@code regex})
 * as a SHA-256 hex digest. Entries are de-duplicated and sorted ({@code word}, then
 * {@code regex}), so reordering or duplicating entries yields the same digest, while
 * changing any entry's {@code word} or {@code regex} changes it.
 */
public final class AcronymInputFingerprint {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * A null word sorts first. When two words tie, regex is compared in natural order with no null
     * handling, so regex must be non-null in that case.
     */
    private static final Comparator<AcronymIgnoreTerm> BY_WORD_THEN_REGEX =
            Comparator.comparing(AcronymIgnoreTerm::word, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(AcronymIgnoreTerm::regex);

    private AcronymInputFingerprint() {
    }

    /** Fingerprint of the given acronym-ignore entries (order- and duplicate-insensitive). */
    public static String of(List<AcronymIgnoreTerm> terms) {
        // A null list is treated as empty, so of(null) equals of(List.of()). Duplicates are
        // dropped before sorting.
        List<Map<String, Object>> canonical = (terms == null ? List.<AcronymIgnoreTerm>of() : terms).stream()
                .distinct()
                .sorted(BY_WORD_THEN_REGEX)
                .map(AcronymInputFingerprint::entry)
                .toList();
        try {
            // The hashed text has the form [{"w":...,"r":...}, ...]. A serialization failure is
            // rethrown as an IllegalStateException.
            return DocumentEditorUtil.sha256Hex(OBJECT_MAPPER.writeValueAsString(canonical));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("failed to serialize acronym inputs", e);
        }
    }

    /**
     * Whether a stored acronym fingerprint no longer matches the current ignore entries.
     * A missing stored fingerprint is never reported stale.
     */
    public static boolean isStale(String storedFingerprint, List<AcronymIgnoreTerm> terms) {
        // A null stored value returns false without hashing. Otherwise the digest is recomputed on
        // every call.
        return storedFingerprint != null && !storedFingerprint.equals(of(terms));
    }

    private static Map<String, Object> entry(AcronymIgnoreTerm term) {
        // LinkedHashMap so the static keys serialize in insertion order ("w", "r").
        Map<String, Object> entry = new LinkedHashMap<>();
        // The keys "w" and "r" are part of the hashed text. Renaming them changes every digest and
        // makes all stored fingerprints stale.
        entry.put("w", term.word());
        entry.put("r", term.regex());
        return entry;
    }
}
