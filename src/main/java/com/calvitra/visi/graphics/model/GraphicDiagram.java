/*
 * Immutable description of one graphic, shared by every family. Which components are filled
 * depends on the family: diagram families use direction, nodes and edges, charts use chart, and
 * illustrations use description, style, aspect and image. Jackson ignores unknown properties on
 * read and drops null components on write, so each family's JSON carries only its own fields. The
 * constructors and the illustration factory fill the unused components with null, and withImage
 * copies every other component unchanged.
 */
package com.calvitra.visi.graphics.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A decided graphic. {@code family} says what kind of graphic it is; {@code direction}, {@code nodes} and
 * {@code edges} describe a diagram; {@code chart} is the data of a {@link GraphicFamily#CHART} graphic.
 *
 * <p>{@code description}, {@code style}, {@code aspect} and {@code image} belong to an
 * {@link GraphicFamily#ILLUSTRATION}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record GraphicDiagram(
        GraphicFamily family,
        String title,
        String direction,
        List<Node> nodes,
        List<Edge> edges,
        GraphicChart chart,
        String description,
        String style,
        String aspect,
        GraphicImage image
) {

    /** A graphic without illustration fields. */
    public GraphicDiagram(GraphicFamily family, String title, String direction, List<Node> nodes, List<Edge> edges,
            GraphicChart chart) {
        // Leaves description, style, aspect and image null for diagram and chart families.
        this(family, title, direction, nodes, edges, chart, null, null, null, null);
    }

    /**
     * Builds an {@link GraphicFamily#ILLUSTRATION}; {@code direction}, {@code nodes}, {@code edges} and
     * {@code chart} are absent.
     */
    public static GraphicDiagram illustration(String title, String description, String style, String aspect, GraphicImage image) {
        // The family is forced to ILLUSTRATION and the diagram and chart components are null, so a
        // graphic built here cannot mix families.
        return new GraphicDiagram(GraphicFamily.ILLUSTRATION, title, null, null, null, null, description, style, aspect, image);
    }

    /** This graphic with its image replaced. */
    public GraphicDiagram withImage(GraphicImage newImage) {
        // Returns a new record and leaves this one untouched; the node and edge lists are shared
        // with the copy, not duplicated.
        return new GraphicDiagram(family, title, direction, nodes, edges, chart, description, style, aspect, newImage);
    }

    /** One node: its {@code id}, {@code label}, {@code kind} and optional {@code group}. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Node(String id, String label, String kind, String group) {}

    /** One connector from {@code from} to {@code to}, with an optional {@code label} and {@code feedback} flag. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Edge(String from, String to, String label, Boolean feedback) {}
}
