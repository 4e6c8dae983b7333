/*
 * Reads jsonb column values as Jackson trees.
 */
package com.calvitra.nextgen.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import org.jooq.JSONB;

public final class JsonbUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonbUtils() {
    }

    /** The parsed value; a SQL NULL or JSON that cannot be parsed gives a JSON null. */
    public static JsonNode toJsonNode(JSONB value) {
        if (value == null || value.data() == null) {
            return NullNode.getInstance();
        }
        try {
            return MAPPER.readTree(value.data());
        } catch (JsonProcessingException e) {
            return NullNode.getInstance();
        }
    }
}
