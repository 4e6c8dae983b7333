/*
 * Immutable computed geometry for a laid-out graphic. The compact constructors turn null node,
 * edge and point lists into empty immutable lists, so readers can iterate without null checks.
 */
package com.calvitra.visi.graphics.model;

import java.util.List;

/**
 * Computed geometry for one graphic on a canvas of {@code width} × {@code height}: node boxes placed by
 * their top-left corner, and edges as polylines. Missing lists become empty.
 */
public record GraphicLayout(double width, double height, List<NodeBox> nodes, List<EdgePath> edges) {

    public GraphicLayout {
        // Non-null lists are kept as given, not copied, so a caller's mutable list stays shared
        // with the layout.
        nodes = nodes == null ? List.of() : nodes;
        edges = edges == null ? List.of() : edges;
    }

    /** A node box: the node's {@code id}, its {@code label}, and its top-left corner plus size. */
    public record NodeBox(String id, String label, double x, double y, double width, double height) {}

    /** An edge polyline between two nodes, carrying the edge's optional {@code label}. */
    public record EdgePath(String from, String to, String label, List<Point> points) {
        public EdgePath {
            // Applies the same null-to-empty rule to an edge's points.
            points = points == null ? List.of() : points;
        }
    }

    /** A point on the canvas. */
    public record Point(double x, double y) {}
}
