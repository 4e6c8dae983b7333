/*
 * Turns stored activity codes for area, sub-area and action into display labels. Area labels come
 * from ActivityProductAreas. Sub-area labels are built once at class load by merging each usage
 * area's catalog field labels with the event-only table below, and a catalog label always wins
 * over an event-only one. Any code with no label is humanized by splitting on underscores. Static
 * initializers run top to bottom, so EVENT_ONLY_SUB_AREA_LABELS must stay above SUB_AREA_LABELS,
 * which reads it through buildSubAreaLabels.
 */
package com.calvitra.activitylog.util;

import com.calvitra.activitylog.catalog.UsageFieldCatalog;
import com.calvitra.activitylog.enums.Area;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Catalog-owned display labels for stored activity values.
 */
public final class ActivityDisplayLabels {

    private static final String CODE_COMPARE = "COMPARE";
    private static final String CODE_AMENDMENT = "AMENDMENT";
    private static final String COMPARE_DOCS_EXCEL = "Compare Docs/Excel";
    private static final String COMPARE_REPORT_DELETED = "Compare Report Deleted";
    private static final String UNKNOWN_ACTION = "Unknown";

    /** Event-only sub-area labels, added where the usage catalog has no label of its own. */
    private static final Map<String, Map<String, String>> EVENT_ONLY_SUB_AREA_LABELS = Map.of(
            Area.BD_CAPTURE.name(), Map.of(
                    CODE_COMPARE, COMPARE_DOCS_EXCEL,
                    CODE_AMENDMENT, COMPARE_REPORT_DELETED),
            Area.PROPOSALS.name(), Map.of(
                    CODE_COMPARE, COMPARE_DOCS_EXCEL,
                    CODE_AMENDMENT, COMPARE_REPORT_DELETED),
            Area.MISC_ANALYSIS.name(), Map.of(
                    CODE_COMPARE, COMPARE_DOCS_EXCEL,
                    CODE_AMENDMENT, COMPARE_REPORT_DELETED),
            Area.CONTRACTS.name(), Map.of(
                    CODE_AMENDMENT, COMPARE_REPORT_DELETED,
                    "MANAGEMENT", "Management",
                    "OVERVIEW", "Overview"),
            Area.VT_DOCS_LEGACY.name(), Map.of(
                    CODE_COMPARE, COMPARE_DOCS_EXCEL,
                    "SHREDDING", "Shred",
                    "PLAIN_LANGUAGE", "Plain Language",
                    "EXPORT", "Exports"),
            Area.SYSTEM.name(), Map.of(
                    "AI_CONFIGURATION", "AI Configuration"));

    /**
     * Shared with ActivityProductAreas and built there with toUnmodifiableMap, so areaLabels hands
     * out a map callers cannot change.
     */
    private static final Map<String, String> AREA_LABELS = ActivityProductAreas.labelsByArea();

    /**
     * Must stay below EVENT_ONLY_SUB_AREA_LABELS; if it moved above, buildSubAreaLabels would read
     * a field that is still null and class loading would fail.
     */
    private static final Map<String, Map<String, String>> SUB_AREA_LABELS = buildSubAreaLabels();

    /**
     * Codes not listed here are humanized by action, e.g. "FILE_UPLOAD" becomes "File Upload".
     */
    private static final Map<String, String> ACTION_LABELS = Map.of(
            "STATUS_CHANGE",
            "Status Change",
            "DOCUMENT",
            "Document",
            "COMMENT",
            "Comment",
            "ASSIGNMENT",
            "Assignment"
    );

    private ActivityDisplayLabels() { }

    /** Returns area code to display label. */
    public static Map<String, String> areaLabels() {
        return AREA_LABELS;
    }

    /** Returns area code to sub-area code to display label. */
    public static Map<String, Map<String, String>> subAreaLabels() {
        return SUB_AREA_LABELS;
    }

    /**
     * A null code gives an empty label, and a code missing from the catalog is humanized, e.g.
     * "MY_AREA" becomes "My Area".
     */
    public static String area(String areaCode) {
        if (areaCode == null) {
            return "";
        }
        String label = AREA_LABELS.get(areaCode);
        return label != null ? label : humanize(areaCode);
    }

    /**
     * The sub-area lookup is scoped by area, because the same sub-area code can carry different
     * labels in different areas; a null area code skips the lookup and goes straight to humanize.
     */
    public static String subArea(String areaCode, String subAreaCode) {
        if (subAreaCode == null) {
            return "";
        }
        Map<String, String> labelsForArea = areaCode == null ? null : SUB_AREA_LABELS.get(areaCode);
        String label = labelsForArea == null ? null : labelsForArea.get(subAreaCode);
        return label != null ? label : humanize(subAreaCode);
    }

    /**
     * Unlike area and subArea, a null code yields "Unknown" rather than an empty string.
     */
    public static String action(String actionCode) {
        if (actionCode == null) {
            return UNKNOWN_ACTION;
        }
        String label = ACTION_LABELS.get(actionCode);
        return label != null ? label : humanize(actionCode);
    }

    private static Map<String, Map<String, String>> buildSubAreaLabels() {
        Map<String, Map<String, String>> labels = new LinkedHashMap<>();
        // Each usage area starts from a mutable copy of its catalog labels so that event-only
        // entries can be merged into it.
        for (Area area : UsageFieldCatalog.usageAreas()) {
            Map<String, String> labelsForArea = new LinkedHashMap<>(UsageFieldCatalog.fieldLabels(area));
            // putIfAbsent lets event-only labels fill gaps only; if the catalog already labels
            // CONTRACTS/OVERVIEW, that label is kept.
            EVENT_ONLY_SUB_AREA_LABELS.getOrDefault(area.name(), Map.of()).forEach(labelsForArea::putIfAbsent);
            labels.put(area.name(), Map.copyOf(labelsForArea));
        }
        // Areas that appear only in the event-only table, and not among the usage areas, are added
        // with their event-only labels as they are.
        EVENT_ONLY_SUB_AREA_LABELS.forEach((areaName, subAreaLabels) -> labels.putIfAbsent(areaName, subAreaLabels));
        // Map.copyOf freezes the result; its iteration order is unspecified, so the LinkedHashMap
        // order does not carry through.
        return Map.copyOf(labels);
    }

    /** Example: SOME_CODE to Some Code. */
    private static String humanize(String code) {
        if (code.isEmpty()) {
            return "";
        }
        // The -1 limit keeps empty pieces, so "A__B" becomes "A  B" with two spaces;
        // "PLAIN_LANGUAGE" becomes "Plain Language".
        return Arrays.stream(code.split("_", -1))
                .map(ActivityDisplayLabels::toSentenceCase)
                .collect(Collectors.joining(" "));
    }

    private static String toSentenceCase(String word) {
        if (word.isEmpty()) {
            return "";
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale, such as the
        // Turkish dotted and dotless I.
        return Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase(Locale.ROOT);
    }

}
