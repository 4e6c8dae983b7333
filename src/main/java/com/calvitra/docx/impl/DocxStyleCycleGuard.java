/*
 * Checks a Word package for styles that are based on one another in a loop. It reads each style's
 * basedOn link into a map from style id to parent id. It then follows the chain from every style
 * until the chain ends or an id repeats, and a repeat throws. A package with no style part, or one
 * whose style part cannot be read, passes unchecked.
 */
package com.calvitra.docx.impl;

import com.calvitra.docx.exception.CyclicDocxStyleException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;

/** Rejects Word documents whose styles are based on each other in a loop, which style resolution cannot end. */
public final class DocxStyleCycleGuard {

    private DocxStyleCycleGuard() {
    }

    public static void checkPackageHasNoCyclicStyles(WordprocessingMLPackage wordPackage) throws CyclicDocxStyleException {
        StyleDefinitionsPart part = wordPackage.getMainDocumentPart().getStyleDefinitionsPart();
        if (part == null) {
            return;
        }
        Styles styles;
        try {
            styles = part.getContents();
        } catch (Exception e) {
            return;
        }
        // Styles without an id or without a basedOn value get no entry, so the chain stops at
        // them. If two styles share an id, the later one's parent wins.
        Map<String, String> basedOn = new HashMap<>();
        for (Style style : styles.getStyle()) {
            if (style.getStyleId() != null && style.getBasedOn() != null && style.getBasedOn().getVal() != null) {
                basedOn.put(style.getStyleId(), style.getBasedOn().getVal());
            }
        }
        for (String start : basedOn.keySet()) {
            Set<String> seen = new HashSet<>();
            // The walk ends when basedOn.get returns null, that is, at a style with no recorded
            // parent. Example: A is based on B and B on A. From A the walk adds A, then B, meets A
            // again and throws "through 'A'".
            for (String id = start; id != null; id = basedOn.get(id)) {
                if (!seen.add(id)) {
                    throw new CyclicDocxStyleException("Style '" + start + "' is based on itself through '" + id + "'");
                }
            }
        }
    }
}
