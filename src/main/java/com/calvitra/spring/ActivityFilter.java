/*
 * Merges the change history entries (Change elements) of a folder and its documents into one
 * list: an event recorded both on the folder and on a document (same time, user, event text and
 * event id) is kept once, in the position of its first occurrence.
 */
package com.calvitra.spring;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ActivityFilter {

    private ActivityFilter() {
    }

    public static List<Node> combineNodes(List<Node> changeNodes) {
        Set<String> seen = new LinkedHashSet<>();
        List<Node> combined = new ArrayList<>();
        for (Node node : changeNodes) {
            if (!(node instanceof Element change)) {
                combined.add(node);
                continue;
            }
            String key = String.join("\u0000", change.getAttribute("DateTime"), change.getAttribute("user"),
                    change.getAttribute("Event"), change.getAttribute("EventID"));
            if (seen.add(key)) {
                combined.add(node);
            }
        }
        return combined;
    }
}
