package com.calvitra.visi.everywhere.dto;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Identifies an Everywhere conversation: the namespace, the page, and a digest of that page's identity parameter
 * values.
 */
public record VisiConversationKey(String namespace, String pageId, String identityDigest) {

    /** Terminates each field of the material {@link #identityDigest} is computed from. */
    private static final char FIELD_DELIMITER = '\u0000';

    /** Prefixes a present value, so it is never written the same as an absent one. */
    private static final String PRESENT_VALUE_PREFIX = "P";

    /** Separates the parts of {@link #asMemoryKey()}. */
    private static final String SEGMENT_SEPARATOR = "|";

    /**
     * Keys a conversation by the page's declared identity parameters only, in their declared order. A declared
     * parameter with no value is written as absent rather than refused.
     */
    public static VisiConversationKey of(String namespace, VisiPageDefinition definition,
            VisiPageContext context) {
        VisiPageContext normalized = context.normalized();
        Map<String, String> identity = definition.identityValues(normalized);

        StringBuilder material = new StringBuilder();
        for (String param : definition.identityParams()) {
            appendDelimitedField(material, identity.get(param));
        }
        return new VisiConversationKey(namespace, normalized.pageId(),
                DigestUtils.sha256Hex(material.toString()));
    }

    /** A single string form, for callers that need a string key. */
    public String asMemoryKey() {
        return namespace + SEGMENT_SEPARATOR + pageId + SEGMENT_SEPARATOR + identityDigest;
    }

    /**
     * Writes a value as the absence marker, or the presence prefix followed by the value, then the field
     * delimiter.
     *
     * @see #of
     */
    private static void appendDelimitedField(StringBuilder material, String value) {
        material.append(value == null ? ABSENT_FIELD : PRESENT_VALUE_PREFIX + value)
                .append(FIELD_DELIMITER);
    }

    /** Written in place of a value that is absent. */
    private static final String ABSENT_FIELD = "N";
}
