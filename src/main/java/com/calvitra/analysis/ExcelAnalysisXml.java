package com.calvitra.analysis;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads the attributes of the row and cell elements built from a workbook's cell analysis. */
public final class ExcelAnalysisXml {

    private ExcelAnalysisXml() {
    }

    /** The attribute's value, or null when the element has no such attribute. */
    public static String getAttribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The attribute's value, or null when the node has no attributes or not this one. */
    public static String getAttribute(Node node, String name) {
        if (node instanceof Element element) {
            return getAttribute(element, name);
        }
        if (node == null || node.getAttributes() == null || node.getAttributes().getNamedItem(name) == null) {
            return null;
        }
        return node.getAttributes().getNamedItem(name).getTextContent();
    }
}
