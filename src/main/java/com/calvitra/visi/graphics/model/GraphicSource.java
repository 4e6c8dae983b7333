/*
 * Immutable source material for one graphic turn. text joins the non-blank request and selection,
 * and isBlank and length are derived from it, so the documents never count toward length.
 */
package com.calvitra.visi.graphics.model;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * A graphic turn's source material: what the author typed, the text they highlighted, and any
 * grounded documents.
 */
public record GraphicSource(String request, String selection, String documents) {

    /** No grounded documents. */
    public GraphicSource(String request, String selection) {
        this(request, selection, null);
    }

    private static final String SEPARATOR = "\n\n";

    /** The non-blank request and selection, joined by a blank line. */
    public String text() {
        // Blank parts are dropped before joining. Request "Draw it" with selection "   " gives
        // "Draw it". With both present, the result is the request, a blank line, then the
        // selection.
        return Stream.of(request, selection)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(SEPARATOR));
    }

    /** The grounded documents, or an empty string when there are none. */
    public String documentsText() {
        // Null documents become an empty string, so callers can use the result without a null
        // check.
        return StringUtils.defaultString(documents);
    }

    /** True when the turn carries nothing to draw from: no text and no grounded documents. */
    public boolean isBlank() {
        // Documents that are only whitespace also count as blank.
        return text().isEmpty() && StringUtils.isBlank(documents);
    }

    /** The length of {@link #text()}. */
    public int length() {
        // Rebuilds text on every call, and the documents are not counted.
        return text().length();
    }
}
