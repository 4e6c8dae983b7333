/*
 * Turns a model's text reply into a validated GraphicDiagram, and writes diagrams back out as
 * JSON. readValid first cuts out the span from the first '{' to the last '}'. It then binds that
 * span with the injected ObjectMapper and runs GraphicDiagramValidator on the result. Every
 * failure on that path becomes a GraphicOutputInvalidException carrying a short readable message.
 */
package com.calvitra.visi.graphics.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.calvitra.visi.graphics.exception.GraphicOutputInvalidException;
import com.calvitra.visi.graphics.model.GraphicDiagram;
import com.calvitra.visi.graphics.model.GraphicFamily;
import com.calvitra.visi.graphics.validation.GraphicDiagramValidator;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class GraphicDiagramJson {

    static final String NO_JSON_OBJECT = "The reply did not contain a JSON object.";
    static final String INVALID_JSON = "The reply was not valid JSON.";
    static final String SHAPE_MISMATCH = "The reply did not match the required JSON shape.";
    private static final String CHART_VALUES_FIELD = "values";

    private final ObjectMapper objectMapper;

    public GraphicDiagram readValid(String reply) throws GraphicOutputInvalidException {
        GraphicDiagram diagram = read(jsonObjectIn(reply));
        String problem = GraphicDiagramValidator.problem(diagram).orElse(null);
        if (problem != null) {
            throw new GraphicOutputInvalidException(problem);
        }
        return diagram;
    }

    public String write(GraphicDiagram diagram) {
        try {
            return objectMapper.writeValueAsString(diagram);
        } catch (JsonProcessingException failure) {
            // Wrapped as unchecked so callers need no throws clause. The Jackson cause is kept for
            // the log.
            throw new IllegalStateException("A diagram could not be written as JSON", failure);
        }
    }

    /** Owning the binding here turns the parser's own messages, which name target classes and read like Java, into wording fit to show the person reading it. */
    private GraphicDiagram read(String json) throws GraphicOutputInvalidException {
        try {
            return objectMapper.readValue(json, GraphicDiagram.class);
        } catch (MismatchedInputException shaped) {
            throw new GraphicOutputInvalidException(bindingProblem(shaped));
        } catch (JsonProcessingException broken) {
            throw new GraphicOutputInvalidException(INVALID_JSON);
        }
    }

    private static String jsonObjectIn(String reply) throws GraphicOutputInvalidException {
        // A null reply becomes empty text and so ends in NO_JSON_OBJECT. For example, 'Here
        // {"a":1} done' gives {"a":1}. For "}{", from is 1 and to is 0, so the to < from check
        // throws.
        String text = Objects.toString(reply, "");
        int from = text.indexOf('{');
        int to = text.lastIndexOf('}');
        if (from < 0 || to < from) {
            throw new GraphicOutputInvalidException(NO_JSON_OBJECT);
        }
        return text.substring(from, to + 1);
    }

    private static String bindingProblem(MismatchedInputException shaped) {
        // An unknown family string fails enum binding with GraphicFamily as the target type. That
        // case gets a message listing the accepted names.
        if (GraphicFamily.class.equals(shaped.getTargetType())) {
            return "Family must be one of HIERARCHY, FLOW, SEQUENCE, ZONES or CHART.";
        }
        if (isChartValue(shaped)) {
            return "Every value must be a plain finite number.";
        }
        return SHAPE_MISMATCH;
    }

    private static boolean isChartValue(MismatchedInputException shaped) {
        // True when any step in the failure path is a field named values, at any depth, such as
        // text inside a chart's values array. Array steps have no field name, so they never match.
        return shaped.getPath().stream()
                .map(JsonMappingException.Reference::getFieldName)
                .anyMatch(CHART_VALUES_FIELD::equals);
    }
}
