/*
 * Holds a model's decision about a graphic request: the action to take, which family of graphic to
 * draw, and any clarifying questions. It is bound from JSON, and unknown fields are ignored.
 */
package com.calvitra.visi.graphics.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvitra.visi.graphics.model.GraphicFamily;

import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public record GraphicDecision(Action action, GraphicFamily family, List<Question> questions) {

    public enum Action { ASK, NEW, UPDATE, ILLUSTRATE, UNSUPPORTED, NO_SOURCE }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Question(String text, List<String> options) { }

    /**
     * A null question list becomes empty and null entries are dropped, so callers can iterate
     * without checks. ILLUSTRATE always forces the ILLUSTRATION family, whatever family the model
     * sent.
     */
    public GraphicDecision {
        questions = questions == null
                ? List.of()
                : questions.stream().filter(Objects::nonNull).toList();
        family = action == Action.ILLUSTRATE ? GraphicFamily.ILLUSTRATION : family;
    }

    /**
     * UNSUPPORTED and NO_SOURCE are the only actions that stop short of drawing.
     */
    boolean leadsToDrawing() {
        return action == Action.ASK || action == Action.NEW || action == Action.UPDATE || action == Action.ILLUSTRATE;
    }

    boolean isIllustration() {
        return family == GraphicFamily.ILLUSTRATION;
    }
}
