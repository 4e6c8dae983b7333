/*
 * Checks a diagram spec and returns its first problem as a message, or empty when it can be
 * rendered. problem picks a path by family. ILLUSTRATION goes entirely to
 * GraphicIllustrationValidator, and CHART must carry only a chart, which GraphicChartValidator
 * checks. Every other family is a node-and-edge structure checked here. The structure checks run
 * nodes before edges through Optional.or, so the edge checks can assume a non-null node list with
 * unique, non-blank ids.
 */
package com.calvitra.visi.graphics.validation;

import com.calvitra.visi.graphics.model.GraphicDiagram;
import com.calvitra.visi.graphics.model.GraphicFamily;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Sanity checks of a diagram spec, reporting the first problem as a message. An
 * {@link GraphicFamily#ILLUSTRATION} dispatches to {@link GraphicIllustrationValidator}; a
 * {@link GraphicFamily#CHART} diagram carries a chart and no nodes or edges; every other family is a
 * structure of nodes and edges. Only an illustration may carry a picture, only a chart diagram a chart.
 */
public final class GraphicDiagramValidator {

    /**
     * The node-count message hard-codes "1 to 40" to match this cap.
     */
    public static final int MAX_NODES = 40;

    /**
     * The edge-count message hard-codes 80 to match this cap.
     */
    public static final int MAX_EDGES = 80;

    /**
     * Labels are measured raw, without stripping, unlike chart axis titles.
     */
    public static final int MAX_LABEL_CHARS = 80;

    /** Message for a missing diagram family. */
    public static final String FAMILY_PROBLEM = "Family must be one of HIERARCHY, FLOW, SEQUENCE, ZONES or CHART.";

    /** Only an {@link GraphicFamily#ILLUSTRATION} may carry a picture. */
    private static final String IMAGE_ON_DIAGRAM_PROBLEM = "Only an ILLUSTRATION can have a picture.";

    /**
     * These codes are exact and case-sensitive, and a null direction passes.
     */
    private static final Set<String> DIRECTIONS = Set.of("LR", "TB");

    private GraphicDiagramValidator() {
    }

    /** First problem with the diagram, empty when renderable. */
    public static Optional<String> problem(GraphicDiagram diagram) {
        if (diagram == null) {
            return Optional.of("The diagram is missing.");
        }
        if (diagram.family() == null) {
            return Optional.of(FAMILY_PROBLEM);
        }
        // Dispatched before the image check, which makes an illustration the only family that may
        // carry a picture.
        if (diagram.family() == GraphicFamily.ILLUSTRATION) {
            return GraphicIllustrationValidator.problem(diagram);
        }
        if (diagram.image() != null) {
            return Optional.of(IMAGE_ON_DIAGRAM_PROBLEM);
        }
        // a CHART family diagram carries the chart and no structure; every other family is a structure
        return diagram.family() == GraphicFamily.CHART ? chartDiagramProblem(diagram) : structureProblem(diagram);
    }

    private static Optional<String> chartDiagramProblem(GraphicDiagram diagram) {
        // Empty lists count as absent, so a CHART diagram with [] nodes passes this step.
        if (isPresent(diagram.nodes()) || isPresent(diagram.edges())) {
            return Optional.of("A CHART diagram has a chart and no nodes or edges.");
        }
        return GraphicChartValidator.problem(diagram.chart());
    }

    private static Optional<String> structureProblem(GraphicDiagram diagram) {
        if (diagram.chart() != null) {
            return Optional.of("Only a CHART diagram can have a chart.");
        }
        if (diagram.direction() != null && !DIRECTIONS.contains(diagram.direction())) {
            return Optional.of("Direction must be LR or TB.");
        }
        List<GraphicDiagram.Node> nodes = diagram.nodes();
        // A null edge list is treated as having no edges. edgeProblem runs only when nodeProblem
        // found nothing, so nodes is non-null there.
        return nodeProblem(nodes).or(() -> edgeProblem(Objects.requireNonNullElse(diagram.edges(), List.of()), nodes));
    }

    private static Optional<String> nodeProblem(List<GraphicDiagram.Node> nodes) {
        if (nodes == null || nodes.isEmpty() || nodes.size() > MAX_NODES) {
            return Optional.of("A diagram needs 1 to 40 nodes.");
        }
        if (nodes.stream().anyMatch(node -> node == null || StringUtils.isBlank(node.id()))) {
            return Optional.of("Every node needs an id.");
        }
        // Duplicates collapse in the id set, so a size mismatch means an id repeats. For example,
        // ids a, b, a give a set of 2 against 3 nodes.
        if (nodeIds(nodes).size() != nodes.size()) {
            return Optional.of("Node ids must be unique.");
        }
        // Node ids were checked above, so node is non-null here.
        if (nodes.stream().anyMatch(node -> StringUtils.isBlank(node.label()) || isTooLong(node.label()))) {
            return Optional.of("Every node label must be 1 to 80 characters.");
        }
        return Optional.empty();
    }

    private static Optional<String> edgeProblem(List<GraphicDiagram.Edge> edges, List<GraphicDiagram.Node> nodes) {
        if (edges.size() > MAX_EDGES) {
            return Optional.of("A diagram can have at most 80 edges.");
        }
        if (edges.stream().anyMatch(Objects::isNull)) {
            return Optional.of("Every edge needs a from and a to node.");
        }
        Set<String> ids = nodeIds(nodes);
        // Node ids are non-blank, so an edge with a null from or to is reported as referencing an
        // unknown node. The first bad edge in list order supplies the message, and labels are
        // checked only when every endpoint resolves.
        return edges.stream()
                .filter(edge -> !ids.contains(edge.from()) || !ids.contains(edge.to()))
                .findFirst()
                .map(edge -> "Edge " + edge.from() + " -> " + edge.to() + " references an unknown node.")
                .or(() -> edgeLabelProblem(edges));
    }

    private static Optional<String> edgeLabelProblem(List<GraphicDiagram.Edge> edges) {
        // A null label is allowed; only a length over 80 fails.
        if (edges.stream().anyMatch(edge -> isTooLong(edge.label()))) {
            return Optional.of("Every edge label must be at most 80 characters.");
        }
        return Optional.empty();
    }

    private static Set<String> nodeIds(List<GraphicDiagram.Node> nodes) {
        return nodes.stream().map(GraphicDiagram.Node::id).collect(Collectors.toSet());
    }

    private static boolean isTooLong(String label) {
        return label != null && label.length() > MAX_LABEL_CHARS;
    }

    private static boolean isPresent(List<?> items) {
        return items != null && !items.isEmpty();
    }
}
