package com.calvitra.report;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The headings of a document as a DOM tree (a HeadingList root whose Heading children nest like
 * the document's outline), with each heading element also kept by its text.
 */
public class DocHeadingMap {

    private final Map<String, Element> headingsByText = new LinkedHashMap<>();
    private Element headingList;

    /** Keeps the element under the heading's text; a later heading with the same text replaces it. */
    public void addHeadingElement(String text, Element heading) {
        headingsByText.put(text, heading);
    }

    public Element getHeadingElement(String text) {
        return headingsByText.get(text);
    }

    public Element getHeadingList() {
        return headingList;
    }

    public void setHeadingList(Element headingList) {
        this.headingList = headingList;
    }
}
