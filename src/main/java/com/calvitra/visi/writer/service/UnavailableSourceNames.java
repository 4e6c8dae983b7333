/*
 * Gives each distinct identity a numbered anonymous label that stays stable for the life of one
 * instance.
 */
package com.calvitra.visi.writer.service;

import java.util.HashMap;
import java.util.Map;

/** Request-local anonymous labels; the real identity is deliberately not exposed. */
final class UnavailableSourceNames {

    private static final String LABEL_PREFIX = "Unavailable Source ";

    private final Map<String, String> labels = new HashMap<>();

    String labelFor(String identity) {
        // The size is read before insertion, so the first identity gets "Unavailable Source 1" and
        // the second gets 2; repeats reuse their label.
        return labels.computeIfAbsent(identity, key -> LABEL_PREFIX + (labels.size() + 1));
    }
}
