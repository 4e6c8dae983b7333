/*
 * Anchor strings for acronym table rows: the row's name, paragraph index and location, each
 * URL-encoded and joined by "|" (an absent part is empty). The anchor depends on those three
 * values only, so a row keeps its comments when a report is regenerated with the row still in it.
 */
package com.calvitra.comment.anchor;

import com.calvitra.acronym.AcronymTableRow;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class AcronymAnchors {

    private static final String SEPARATOR = "|";

    private AcronymAnchors() {
        throw new IllegalStateException("Utility class");
    }

    public static String anchor(AcronymRowKey key) {
        return encode(key.name()) + SEPARATOR
                + (key.paragraphIndex() == null ? "" : key.paragraphIndex()) + SEPARATOR
                + encode(key.location());
    }

    /** One anchor per row, in row order. */
    public static List<String> anchorsFor(List<AcronymTableRow> rows) {
        if (rows == null) {
            return List.of();
        }
        return rows.stream().map(row -> anchor(keyOf(row))).toList();
    }

    /** The anchor of the row the key names, or empty when no row of the report has that key. */
    public static Optional<String> anchorFor(List<AcronymTableRow> rows, AcronymRowKey key) {
        return rows.stream()
                .map(AcronymAnchors::keyOf)
                .filter(rowKey -> Objects.equals(rowKey, key))
                .findFirst()
                .map(AcronymAnchors::anchor);
    }

    private static AcronymRowKey keyOf(AcronymTableRow row) {
        return new AcronymRowKey(row.getName(), row.getParagraphIndex(), row.getLocation());
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
