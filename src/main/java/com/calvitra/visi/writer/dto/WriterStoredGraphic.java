/*
 * Builds the versioned stored form of a turn's graphic through two factories, both stamped with
 * CURRENT_VERSION.
 */
package com.calvitra.visi.writer.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.visi.graphics.model.GraphicDiagram;
import com.calvitra.visi.graphics.model.GraphicFamily;

/**
 * The graphic a Visi turn produced, in its stored form: the family, the
 * origin, and the drawable diagram when there is one.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record WriterStoredGraphic(int version, String family, String origin, GraphicDiagram diagram) {

    public static final int CURRENT_VERSION = 1;

    /**
     * A drawable result's stored form; the last four diagram fields are
     * dropped and not persisted.
     */
    public static WriterStoredGraphic drawable(GraphicDiagram diagram, String origin) {
        // Rebuilds the diagram keeping family, title, direction, nodes, edges and chart, and
        // passes null for the remaining four components; a null diagram throws
        // NullPointerException here.
        GraphicDiagram stripped = new GraphicDiagram(diagram.family(), diagram.title(), diagram.direction(),
                diagram.nodes(), diagram.edges(), diagram.chart(), null, null, null, null);
        return new WriterStoredGraphic(CURRENT_VERSION, diagram.family().name(), origin, stripped);
    }

    /**
     * A picture recorded as an illustration with no diagram kept.
     */
    public static WriterStoredGraphic pictureNotKept(String origin) {
        // Stores the ILLUSTRATION family name and a null diagram, which NON_NULL then leaves out
        // of the JSON.
        return new WriterStoredGraphic(CURRENT_VERSION, GraphicFamily.ILLUSTRATION.name(), origin, null);
    }
}
