/*
 * Builds and reads target references: slash-separated paths that point at a record and,
 * optionally, at an item inside one of its reports. A record reference is
 * "<type>/<id>" with the type lower-cased and underscores turned into hyphens (for example
 * "misc-analysis/12"); a detail appends "/<token>/<value>", and details may be nested.
 */
package com.calvitra.targetref;

import com.calvitra.entityassignment.EntityType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

public final class TargetRef {

    private static final String SEPARATOR = "/";

    private TargetRef() {
    }

    /**
     * The first detail under a record reference: its token and numeric container id.
     */
    public record Detail(String token, int id) {
    }

    public static String forEntity(EntityType entityType, Object entityId) {
        return forEntity(entityType.name(), entityId);
    }

    public static String forEntity(String entityType, Object entityId) {
        return entityType.toLowerCase(Locale.ROOT).replace('_', '-') + SEPARATOR + encodeSegment(String.valueOf(entityId));
    }

    public static String forDetail(String parentRef, String token, Object value) {
        return parentRef + SEPARATOR + token + SEPARATOR + encodeSegment(String.valueOf(value));
    }

    /**
     * Percent-encodes a value so that a slash or other reserved character inside it cannot split
     * the path.
     */
    public static String encodeSegment(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * The detail directly under the record reference, when the reference has one whose value is
     * a whole number.
     */
    public static Optional<Detail> detailOf(String targetRef) {
        if (targetRef == null) {
            return Optional.empty();
        }
        String[] segments = targetRef.split(SEPARATOR);
        if (segments.length < 4) {
            return Optional.empty();
        }
        try {
            return Optional.of(new Detail(segments[2], Integer.parseInt(segments[3])));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
