/*
 * Turns the base64 JSON carried in a graphic's attribute into a payload, or empty when it cannot
 * be used. Size is checked before decoding, and the parsed payload must pass version, validator
 * and structural checks before extract will draw it.
 */
package com.calvitra.visi.graphics.docx;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.visi.graphics.model.GraphicFamily;
import com.calvitra.visi.graphics.model.GraphicLayout;
import com.calvitra.visi.graphics.model.GraphicPayload;
import com.calvitra.visi.graphics.validation.GraphicDiagramValidator;

import java.io.IOException;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class GraphicPayloadDecoder {

    public static final int MAX_ENCODED_LENGTH = 65_536;

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private GraphicPayloadDecoder() {
        // This is a utility class.
    }

    public static Optional<GraphicPayload> decode(final String encoded) {
        // Null, blank or oversized input is rejected before any decoding work is done.
        if (encoded == null || encoded.isBlank() || encoded.length() > MAX_ENCODED_LENGTH) {
            return Optional.empty();
        }
        return parse(encoded.trim()).filter(GraphicPayloadDecoder::isUsable);
    }

    private static Optional<GraphicPayload> parse(final String encoded) {
        try {
            byte[] json = Base64.getDecoder().decode(encoded);
            // ofNullable covers a JSON literal null; malformed base64 raises
            // IllegalArgumentException, and Jackson's parse errors are IOExceptions, so both come
            // back as empty.
            return Optional.ofNullable(MAPPER.readValue(json, GraphicPayload.class));
        } catch (IllegalArgumentException | IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Illustrations must carry neither layout nor image; charts need no layout; every other family
     * needs a usable layout.
     */
    private static boolean isUsable(final GraphicPayload payload) {
        if (payload.version() != 1
                || GraphicDiagramValidator.problem(payload.diagram()).isPresent()) {
            return false;
        }
        GraphicFamily family = payload.diagram().family();
        if (family == GraphicFamily.ILLUSTRATION) {
            return payload.layout() == null && payload.diagram().image() == null;
        }
        return family == GraphicFamily.CHART || isUsableLayout(payload.layout());
    }

    private static boolean isUsableLayout(final GraphicLayout layout) {
        // Layouts must have between 1 and 40 nodes and at most 80 edges.
        if (layout == null || layout.nodes().isEmpty()) {
            return false;
        }
        if (layout.nodes().size() > 40
                || layout.edges().size() > 80) {
            return false;
        }
        return !hasNullEntries(layout) && edgesReferenceKnownNodes(layout);
    }

    private static boolean hasNullEntries(final GraphicLayout layout) {
        return layout.nodes().stream().anyMatch(Objects::isNull)
                || layout.edges().stream().anyMatch(edge -> edge == null
                || edge.points().stream().anyMatch(Objects::isNull));
    }

    private static boolean edgesReferenceKnownNodes(final GraphicLayout layout) {
        // Nodes without an id are dropped here, so no edge can point to them.
        Set<String> nodeIds = layout.nodes().stream()
                .map(GraphicLayout.NodeBox::id)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        return layout.edges().stream()
                .allMatch(edge -> nodeIds.contains(edge.from()) && nodeIds.contains(edge.to()));
    }
}
