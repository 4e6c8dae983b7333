package com.calvitra.visi.graphics.model;

/**
 * A saved graphic: its format {@code version}, the {@link GraphicDiagram} and its {@link GraphicLayout}.
 */
public record GraphicPayload(int version, GraphicDiagram diagram, GraphicLayout layout) {

    /** The current payload version. */
    public static final int VERSION = 1;
}
