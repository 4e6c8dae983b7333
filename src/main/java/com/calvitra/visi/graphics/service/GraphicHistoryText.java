/*
 * Builds the question and answer strings that a finished graphic turn writes to chat history. The
 * question falls back to a fixed phrase when the prompt is blank. The answer passes a non-graphic
 * reply's message through unchanged, and otherwise labels the graphic by family and title.
 */
package com.calvitra.visi.graphics.service;

import com.calvitra.visi.graphics.dto.GraphicTurnRequest;
import com.calvitra.visi.graphics.dto.GraphicTurnResponse;
import com.calvitra.visi.graphics.model.GraphicDiagram;

import org.apache.commons.lang3.StringUtils;

/**
 * The text a finished graphic turn leaves in the chat history. An illustration's picture is
 * not stored, so its history text says so.
 */
final class GraphicHistoryText {

    static final String SELECTION_QUESTION = "Create a graphic from the selected text";
    static final String UNTITLED = "Untitled";

    private GraphicHistoryText() { }

    static String question(GraphicTurnRequest request) {
        // Blank covers null, empty and whitespace-only prompts.
        return StringUtils.isBlank(request.prompt()) ? SELECTION_QUESTION : request.prompt();
    }

    static String answer(GraphicTurnResponse response) {
        if (!"GRAPHIC".equals(response.kind())) {
            return response.message();
        }
        GraphicDiagram diagram = response.diagram();
        // A blank title becomes Untitled, so a chart with no title is recorded as "Chart:
        // Untitled".
        String title = StringUtils.isBlank(diagram.title()) ? UNTITLED : diagram.title();
        // The switch names every family with no default, so a new GraphicFamily constant will not
        // compile here until it gets a label.
        return switch (diagram.family()) {
            case CHART -> "Chart: " + title;
            case ILLUSTRATION -> "Illustration: " + title + ". The picture is not kept in chat history.";
            case HIERARCHY, FLOW, SEQUENCE, ZONES -> "Diagram: " + title;
        };
    }
}
