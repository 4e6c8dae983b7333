/*
 * Closed set of families. GraphicKindNames.labelOf switches over every constant with no default,
 * so a new constant makes that switch fail to compile until it gets a label.
 */
package com.calvitra.visi.graphics.model;

/**
 * The graphic families a graphics turn can produce. {@code CHART} carries a {@link GraphicChart} instead of
 * nodes and edges; {@code ILLUSTRATION} is an image with no nodes, edges or direction.
 */
public enum GraphicFamily {
    HIERARCHY,
    FLOW,
    SEQUENCE,
    ZONES,
    CHART,
    ILLUSTRATION
}
