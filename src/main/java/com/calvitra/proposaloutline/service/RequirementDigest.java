/*
 * Renders requirements as a compact digest for outline prompts: one line per cluster of
 * requirements sharing a source section and category, "section | category | count | examples",
 * with up to MAX_EXAMPLES example texts. Clusters are listed in first-seen order until the
 * character budget is used; the rest are dropped and counted.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.RequiredPoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RequirementDigest {

    static final int MAX_EXAMPLES = 3;
    static final int MAX_EXAMPLE_CHARS = 200;

    private RequirementDigest() {
    }

    /** The rendered digest and how many clusters it holds and dropped. */
    record Digest(String text, int totalClusters, int droppedClusters) {

        boolean isComplete() {
            return droppedClusters == 0;
        }

        /** The digest text, with a note on the clusters left out when any were. */
        String textForPrompt() {
            return isComplete() ? text
                    : text + "\n(" + droppedClusters + " further requirement group(s) omitted for length)\n";
        }
    }

    static Digest render(List<RequiredPoint> requirements, int maxChars) {
        Map<String, List<RequiredPoint>> clusters = new LinkedHashMap<>();
        if (requirements != null) {
            for (RequiredPoint point : requirements) {
                if (point == null || point.text() == null || point.text().isBlank()) {
                    continue;
                }
                String key = orDash(point.origin()) + " | " + orDash(point.category());
                clusters.computeIfAbsent(key, k -> new ArrayList<>()).add(point);
            }
        }
        StringBuilder text = new StringBuilder();
        int shown = 0;
        for (Map.Entry<String, List<RequiredPoint>> cluster : clusters.entrySet()) {
            List<String> examples = cluster.getValue().stream().limit(MAX_EXAMPLES)
                    .map(point -> clip(point.text().strip())).toList();
            String line = cluster.getKey() + " | " + cluster.getValue().size() + " | "
                    + String.join("; ", examples) + "\n";
            if (text.length() + line.length() > maxChars) {
                break;
            }
            text.append(line);
            shown++;
        }
        return new Digest(text.toString(), clusters.size(), clusters.size() - shown);
    }

    private static String orDash(String value) {
        return value == null || value.isBlank() ? "-" : value.strip().replace('|', '/');
    }

    private static String clip(String value) {
        String single = value.replaceAll("\\s+", " ").replace('|', '/');
        return single.length() <= MAX_EXAMPLE_CHARS ? single : single.substring(0, MAX_EXAMPLE_CHARS) + "...";
    }
}
