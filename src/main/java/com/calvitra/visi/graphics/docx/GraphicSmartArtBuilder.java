package com.calvitra.visi.graphics.docx;

import com.calvitra.visi.graphics.model.GraphicPayload;

import java.util.Optional;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;

/**
 * Where a graphic would become a SmartArt diagram. This build ships no SmartArt layout definitions
 * (a diagram needs its data, layout, style and colour parts), so no graphic is exported as
 * SmartArt: the empty result sends the embedder to the drawn-shapes rendering.
 */
final class GraphicSmartArtBuilder {

    private GraphicSmartArtBuilder() {
    }

    static Optional<P> build(WordprocessingMLPackage pkg, GraphicPayload payload, int drawingId, GraphicSize size) {
        return Optional.empty();
    }
}
