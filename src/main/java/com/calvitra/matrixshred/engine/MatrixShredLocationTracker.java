/*
 * Works out where in its document each hit paragraph sits, for the Location and Ref columns. It
 * reads the paragraph's stored stats (pageNumber, sectionNumber, heading): the page number when it
 * is 1 or more, the section number of the paragraph or, failing that, of the last heading read
 * before it. The location reads "Page N" when the page is known, otherwise "<document> ¶N". The
 * tracker is fed the paragraphs of one document in reading order.
 */
package com.calvitra.matrixshred.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class MatrixShredLocationTracker {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String documentName;
    private String currentSection;

    private MatrixShredLocationTracker(String documentName) {
        this.documentName = documentName == null || documentName.isBlank() ? "Document" : documentName;
    }

    /**
     * A tracker for one document. The stored analysis carries the document's structure; the
     * per-paragraph stats are what locate reads, so the analysis is only logged when absent.
     */
    public static MatrixShredLocationTracker forDocument(String documentName, String analysisJson) {
        if (analysisJson == null) {
            log.debug("No stored analysis for document {}; locating hits from paragraph stats only", documentName);
        }
        return new MatrixShredLocationTracker(documentName);
    }

    /** The location of the paragraph at {@code paragraphIndex} with the given raw stats JSON. */
    public ParagraphLocation locate(int paragraphIndex, String rawStats) {
        JsonNode stats = parse(rawStats);
        Integer page = null;
        String section = null;
        if (stats != null) {
            JsonNode pageNode = stats.get("pageNumber");
            if (pageNode != null && pageNode.canConvertToInt() && pageNode.asInt() >= 1) {
                page = pageNode.asInt();
            }
            section = text(stats, "sectionNumber");
            boolean heading = text(stats, "heading") != null;
            if (section != null && heading) {
                currentSection = section;
            }
        }
        String sectionRef = section != null ? section : currentSection;
        String location = page != null ? "Page " + page : documentName + " \u00b6" + (paragraphIndex + 1);
        return new ParagraphLocation(page, location, sectionRef);
    }

    private static JsonNode parse(String rawStats) {
        if (rawStats == null || rawStats.isBlank()) {
            return null;
        }
        try {
            return MAPPER.readTree(rawStats);
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() || value.asText().isBlank() ? null : value.asText();
    }

    /** Where a hit paragraph is: its page (when known), a readable location and its section reference. */
    public record ParagraphLocation(Integer pageNo, String location, String sectionRef) {
    }
}
