/*
 * Packs prompt sections into a character budget, in priority order: a section that fits whole is
 * kept; the first one that does not fit is cut to the room left (when any room is left), and every
 * section after it is dropped. The report names the dropped section keys and, for a cut section,
 * how many characters were removed.
 */
package com.calvitra.proposaloutline.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PromptBudgetTrimmer {

    private PromptBudgetTrimmer() {
    }

    /** Which sections were dropped and how many characters were cut from each cut section. */
    record TrimReport(List<String> dropped, Map<String, Integer> truncatedBy) {
    }

    /** The packed body (keys and contents concatenated in order) and its report. */
    record TrimResult(String body, TrimReport report) {
    }

    /** Packs {@code sections} (key followed by content, in order) into {@code maxChars}. */
    static TrimResult trimWithReport(LinkedHashMap<String, String> sections, int maxChars) {
        StringBuilder body = new StringBuilder();
        List<String> dropped = new ArrayList<>();
        Map<String, Integer> truncatedBy = new LinkedHashMap<>();
        int room = Math.max(0, maxChars);
        boolean full = false;
        for (Map.Entry<String, String> section : sections.entrySet()) {
            String key = section.getKey();
            String content = section.getValue() == null ? "" : section.getValue();
            int size = key.length() + content.length();
            if (!full && size <= room) {
                body.append(key).append(content);
                room -= size;
                continue;
            }
            if (!full && room > key.length()) {
                int kept = room - key.length();
                body.append(key).append(content, 0, kept);
                truncatedBy.put(key, content.length() - kept);
                room = 0;
                full = true;
                continue;
            }
            full = true;
            dropped.add(key);
        }
        return new TrimResult(body.toString(), new TrimReport(dropped, truncatedBy));
    }
}
