/*
 * The "Technical Categories:" list of a genre classification reply: parse reads it (one category
 * per "- " line until the next labelled line), parseList reads a bare category list (bullet lines,
 * numbered lines, or one comma-separated line), and replaceIn rewrites a reply's list with another
 * one, keeping the rest of the reply.
 */
package com.calvitra.technicalalignment.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class ClassificationCategories {

    static final String HEADER = "Technical Categories:";

    /**
     * Matches a bullet ("-", "*", "•") or a numbered marker ("3." or "3)") followed by whitespace;
     * group 1 is the item text. For example, "  2) Networking" gives "Networking".
     */
    private static final Pattern ITEM = Pattern.compile("^\\s*(?:[-*\u2022]|\\d+[.)])\\s+(.*)$");
    /**
     * Matches a line that starts with a letter, continues with letters and spaces, then a colon,
     * such as "Genre: Report". In parse it marks the end of the category list.
     */
    private static final Pattern LABELLED = Pattern.compile("^\\s*[A-Za-z][A-Za-z ]*:.*$");

    private ClassificationCategories() {
    }

    /** The categories listed under the reply's "Technical Categories:" header. */
    public static List<String> parse(String reply) {
        if (reply == null) {
            return List.of();
        }
        // The linked set drops repeated categories while keeping the order in which they first
        // appear.
        Set<String> categories = new LinkedHashSet<>();
        boolean inList = false;
        for (String line : reply.split("\\R")) {
            if (isHeader(line)) {
                inList = true;
                // Text after the header's colon on the same line is read as a comma list.
                // "Technical Categories: Power, HVAC" yields Power and HVAC before any bullet
                // lines are read.
                String inline = line.substring(line.indexOf(':') + 1).trim();
                if (!inline.isEmpty()) {
                    categories.addAll(splitComma(inline));
                }
                continue;
            }
            if (!inList) {
                continue;
            }
            var item = ITEM.matcher(line);
            if (item.matches()) {
                addCategory(categories, item.group(1));
            } else if (LABELLED.matcher(line).matches()) {
                break;
            }
        }
        return new ArrayList<>(categories);
    }

    /** The categories of a bare list reply. */
    public static List<String> parseList(String reply) {
        if (reply == null || reply.isBlank()) {
            return List.of();
        }
        Set<String> categories = new LinkedHashSet<>();
        for (String line : reply.split("\\R")) {
            var item = ITEM.matcher(line);
            if (item.matches()) {
                addCategory(categories, item.group(1));
            }
        }
        // The comma fallback runs only when no line was a bullet or number item. The header prefix
        // is stripped only in its exact case, so "Technical Categories: A, B" gives A and B.
        if (categories.isEmpty()) {
            String single = reply.trim();
            if (single.startsWith(HEADER)) {
                single = single.substring(HEADER.length());
            }
            categories.addAll(splitComma(single));
        }
        return new ArrayList<>(categories);
    }

    /** The reply with its category list replaced by {@code categories} (appended when it had none). */
    public static String replaceIn(String reply, List<String> categories) {
        // The new list is built once and used by both the blank-reply path and the in-place
        // replacement. Each category sits on its own "- " line.
        StringBuilder list = new StringBuilder(HEADER);
        categories.forEach(category -> list.append(System.lineSeparator()).append("- ").append(category));
        if (reply == null || reply.isBlank()) {
            return list.toString();
        }
        List<String> out = new ArrayList<>();
        boolean replaced = false;
        boolean skipping = false;
        for (String line : reply.split("\\R")) {
            // The header line, in any case, is replaced by the new list. The old items and the
            // blank lines after it are dropped up to the first other line, which is kept.
            if (isHeader(line)) {
                out.add(list.toString());
                replaced = true;
                skipping = true;
                continue;
            }
            if (skipping) {
                if (ITEM.matcher(line).matches() || line.isBlank()) {
                    continue;
                }
                skipping = false;
            }
            out.add(line);
        }
        // A reply without a header gets the list appended as its last line.
        if (!replaced) {
            out.add(list.toString());
        }
        return String.join(System.lineSeparator(), out);
    }

    private static boolean isHeader(String line) {
        // Leading whitespace and letter case are ignored when recognising the header.
        return line.trim().toLowerCase(Locale.ROOT).startsWith(HEADER.toLowerCase(Locale.ROOT));
    }

    private static List<String> splitComma(String text) {
        List<String> parts = new ArrayList<>();
        for (String part : text.split(",")) {
            String cleaned = clean(part);
            if (!cleaned.isEmpty()) {
                parts.add(cleaned);
            }
        }
        return parts;
    }

    private static void addCategory(Set<String> categories, String raw) {
        String cleaned = clean(raw);
        if (!cleaned.isEmpty()) {
            categories.add(cleaned);
        }
    }

    private static String clean(String raw) {
        // Removes asterisks, underscores, backticks and double quotes anywhere in the text, so
        // "**Power**" becomes "Power". Callers drop the result when it comes out empty.
        return raw.replaceAll("[*_`\"]", "").trim();
    }
}
