package com.calvitra.terms;

import java.util.ArrayList;
import java.util.List;

/**
 * One highlighted span of a paragraph: a dictionary term hit or a readability issue, with the text
 * it covers, the colour or CSS class it is shown with, its hint, and the other terms overlapping
 * it.
 */
public class TermInstanceMap {
    public int start;
    public int end;
    public String text;
    public String fullText;
    public String colour;
    public String highlightClass;
    public String hint;
    public List<String> overlappingTerms = new ArrayList<>();

    public TermInstanceMap() {
    }

    public TermInstanceMap(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
        this.fullText = text;
    }
}
