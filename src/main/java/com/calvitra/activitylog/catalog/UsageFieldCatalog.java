/*
 * Maps raw activity rows, identified by sub-area and action code strings, onto the labelled usage
 * fields shown for each area, and turns them into per-field counts. Static tables fix which areas
 * appear, their labels, and an ordered field list for each area. That order is both the display
 * order and the order in which fields are tried when a row is classified. fieldsFor underlies
 * every other lookup: fieldFor picks the first matching field, zeroFilledCounts builds a complete
 * key-to-count map from query rows, and total sums such a map. All state is built once in static
 * initialisers and never changed afterwards.
 */
package com.calvitra.activitylog.catalog;

import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static com.calvitra.activitylog.catalog.UsageField.forAction;
import static com.calvitra.activitylog.catalog.UsageField.forActions;
import static com.calvitra.activitylog.catalog.UsageField.forSubArea;

public final class UsageFieldCatalog {

    /**
     * Labels shared by fields in several areas, so the same feature reads identically wherever it
     * appears.
     */
    private static final String SHRED = "Shred";
    private static final String COMPARE_DOCS = "Compare Docs";
    private static final String COMPARE_EXCEL = "Compare Excel";
    private static final String ACRONYM = "Acronym";
    private static final String VISI_QUERY = "Visi Query";
    private static final String ADD_DOCUMENT = "Add Document";
    private static final String OWNER_CHANGES = "Owner Changes";
    private static final String KANBAN_CARD_MOVES = "Kanban Card Moves";
    private static final String TECHNICAL_ALIGNMENT = "Technical alignment";
    private static final String MATRIX_SHRED = "Matrix Shred";
    private static final String PROPOSAL_OUTLINE = "Proposal Outline";
    private static final String DICTIONARIES = "Dictionaries";
    private static final String DICTIONARY_SEARCH = "Dictionary Search";

    /**
     * Areas that have usage reports, in the order they are presented; the list is immutable and
     * usageAreas hands it out as is.
     */
    private static final List<Area> USAGE_AREAS = List.of(
            Area.BD_CAPTURE, Area.PROPOSALS, Area.CONTRACTS, Area.MISC_ANALYSIS, Area.CONFIG, Area.VT_DOCS_LEGACY);

    /**
     * Display names per area; Map.of rejects a repeated area when the class loads, and an area
     * missing here makes areaLabel return null.
     */
    private static final Map<Area, String> AREA_LABELS = new EnumMap<>(Map.of(
            Area.BD_CAPTURE, "BD / Capture",
            Area.PROPOSALS, "Proposals",
            Area.CONTRACTS, "Contracts",
            Area.MISC_ANALYSIS, "Misc Analysis",
            Area.CONFIG, "Config",
            Area.VT_DOCS_LEGACY, "VT Docs (Legacy)"));

    /**
     * Per-area field lists, where list position sets both display order and matching priority.
     * Most fields use forSubArea, so their key is the sub-area name and every action in that
     * sub-area counts. Contracts filters on actions instead: a SHREDDING row counts under key
     * SHREDDING only with action ANALYSE, and a SHREDDING row with CREATE matches no field and is
     * dropped. Keys must stay unique within one area, because fieldLabels and zeroFilledCounts key
     * their maps by them.
     */
    private static final Map<Area, List<UsageField>> FIELDS_BY_AREA = new EnumMap<>(Map.of(
            Area.BD_CAPTURE, List.of(
                    forSubArea(SubArea.SHREDDING, SHRED),
                    forSubArea(SubArea.COMPARE_DOCS, COMPARE_DOCS),
                    forSubArea(SubArea.COMPARE_EXCEL, COMPARE_EXCEL),
                    forSubArea(SubArea.TECHNICAL_ALIGNMENT, TECHNICAL_ALIGNMENT),
                    forSubArea(SubArea.DOCUMENT_EDITING, "Research"),
                    forSubArea(SubArea.SAVED_SEARCHES, "Saved searches"),
                    forSubArea(SubArea.VISI, VISI_QUERY),
                    forSubArea(SubArea.OPPORTUNITY_TRACKING, "Tracked opportunities"),
                    forSubArea(SubArea.OVERVIEW, "Proposals Started"),
                    forSubArea(SubArea.KANBAN, KANBAN_CARD_MOVES),
                    forSubArea(SubArea.UPLOAD, ADD_DOCUMENT),
                    forSubArea(SubArea.OWNERSHIP, OWNER_CHANGES),
                    forSubArea(SubArea.BUSINESS_ALIGNMENT, "Business Alignment"),
                    forSubArea(SubArea.MATRIX_SHRED, MATRIX_SHRED)),

            Area.PROPOSALS, List.of(
                    forSubArea(SubArea.SHREDDING, SHRED),
                    forSubArea(SubArea.COMPARE_DOCS, COMPARE_DOCS),
                    forSubArea(SubArea.COMPARE_EXCEL, COMPARE_EXCEL),
                    forSubArea(SubArea.ACRONYM, "Acronym"),
                    forSubArea(SubArea.DOCUMENT_EDITING, "Proposal Writing"),
                    forSubArea(SubArea.OUTLINE, PROPOSAL_OUTLINE),
                    forSubArea(SubArea.VISI, VISI_QUERY),
                    forSubArea(SubArea.UPLOAD, ADD_DOCUMENT),
                    forSubArea(SubArea.KANBAN, KANBAN_CARD_MOVES),
                    forSubArea(SubArea.OWNERSHIP, OWNER_CHANGES),
                    forSubArea(SubArea.OVERVIEW, "Proposal Record Changes"),
                    forSubArea(SubArea.MATRIX_SHRED, MATRIX_SHRED)),

            Area.CONTRACTS, List.of(
                    forAction("CONTRACT_CREATED", "Contracts Created", SubArea.MANAGEMENT, ActionType.CREATE),
                    forAction("CONTRACT_ARCHIVED", "Archived Contracts", SubArea.OVERVIEW, ActionType.ARCHIVE),
                    forActions("CONTRACT_RECORD_CHANGES", "Contract Record Changes",
                            new SubAreaAction(SubArea.MANAGEMENT, ActionType.UPDATE),
                            new SubAreaAction(SubArea.MANAGEMENT, ActionType.DELETE),
                            new SubAreaAction(SubArea.OVERVIEW, ActionType.UNARCHIVE),
                            new SubAreaAction(SubArea.OVERVIEW, ActionType.UPDATE)),
                    forAction(SubArea.SHREDDING.name(), SHRED, SubArea.SHREDDING, ActionType.ANALYSE),
                    forAction(SubArea.COMPARE_DOCS.name(), COMPARE_DOCS, SubArea.COMPARE_DOCS, ActionType.ANALYSE),
                    forAction(SubArea.COMPARE_EXCEL.name(), COMPARE_EXCEL, SubArea.COMPARE_EXCEL, ActionType.ANALYSE),
                    forActions(SubArea.DOCUMENT_EDITING.name(), "Writing & Editing",
                            new SubAreaAction(SubArea.DOCUMENT_EDITING, ActionType.CREATE),
                            new SubAreaAction(SubArea.DOCUMENT_EDITING, ActionType.UPDATE),
                            new SubAreaAction(SubArea.DOCUMENT_EDITING, ActionType.DELETE)),
                    forAction(SubArea.UPLOAD.name(), ADD_DOCUMENT, SubArea.UPLOAD, ActionType.CREATE),
                    forAction(SubArea.VISI.name(), VISI_QUERY, SubArea.VISI, ActionType.GENERATE),
                    forActions(SubArea.OWNERSHIP.name(), OWNER_CHANGES,
                            new SubAreaAction(SubArea.OWNERSHIP, ActionType.ASSIGN),
                            new SubAreaAction(SubArea.OWNERSHIP, ActionType.UNASSIGN)),
                    forSubArea(SubArea.MATRIX_SHRED, MATRIX_SHRED)),

            Area.MISC_ANALYSIS, List.of(
                    forSubArea(SubArea.SHREDDING, SHRED),
                    forSubArea(SubArea.COMPARE_DOCS, COMPARE_DOCS),
                    forSubArea(SubArea.COMPARE_EXCEL, COMPARE_EXCEL),
                    forSubArea(SubArea.ACRONYM, ACRONYM),
                    forSubArea(SubArea.RESEARCH, "Research"),
                    forSubArea(SubArea.PROPOSAL_WRITING, "Proposal Writing"),
                    forSubArea(SubArea.VISI, VISI_QUERY),
                    forSubArea(SubArea.OVERVIEW, "Misc Analysis Record Changes"),
                    forSubArea(SubArea.UPLOAD, ADD_DOCUMENT),
                    forSubArea(SubArea.OWNERSHIP, OWNER_CHANGES),
                    forSubArea(SubArea.TECHNICAL_ALIGNMENT, TECHNICAL_ALIGNMENT),
                    forSubArea(SubArea.OUTLINE, PROPOSAL_OUTLINE),
                    forSubArea(SubArea.MATRIX_SHRED, MATRIX_SHRED)),

            Area.CONFIG, List.of(
                    forSubArea(SubArea.DICTIONARIES, DICTIONARIES),
                    forSubArea(SubArea.COLLECTIONS, "Collections"),
                    forSubArea(SubArea.PROMPTS, "Prompts"),
                    forSubArea(SubArea.WATCHWORDS, "Watchwords")),

            Area.VT_DOCS_LEGACY, List.of(
                    forSubArea(SubArea.UPLOAD, "File Add"),
                    forSubArea(SubArea.COMPARE_DOCS, COMPARE_DOCS),
                    forSubArea(SubArea.COMPARE_EXCEL, COMPARE_EXCEL),
                    forSubArea(SubArea.SIMPLE_SHRED, "Simple Shred"),
                    forSubArea(SubArea.CATEGORY_SHRED, "Category Shred"),
                    forSubArea(SubArea.ACRONYM, ACRONYM),
                    forSubArea(SubArea.ANNOTATED_DOC, "Annotated Doc"),
                    forSubArea(SubArea.DICTIONARY_SEARCH, DICTIONARY_SEARCH),
                    forSubArea(SubArea.DISCOVERY, "Discovery"),
                    forSubArea(SubArea.READABILITY_PDF, "Readability PDF"),
                    forSubArea(SubArea.READABILITY_EXCEL, "Readability Excel"),
                    forSubArea(SubArea.DICTIONARY_ASSOCIATION, "Dictionary Association"),
                    forSubArea(SubArea.FOLDER, "Folder"),
                    forSubArea(SubArea.DICTIONARIES, "Dictionaries"),
                    forSubArea(SubArea.DOCUMENT_ANALYSIS, "Document analysis"),
                    forSubArea(SubArea.FOLDER_ANALYSIS, "Folder Analysis"),
                    forSubArea(SubArea.RECHECK, "Rechecks"),
                    forSubArea(SubArea.STRUCTURE, "Structure"),
                    forSubArea(SubArea.UNMAPPED, "Unmapped"))));

    /**
     * The class holds only static tables and functions, so it is never instantiated.
     */
    private UsageFieldCatalog() {
    }

    public static List<Area> usageAreas() {
        return USAGE_AREAS;
    }

    public static String areaLabel(Area area) {
        return AREA_LABELS.get(area);
    }

    /**
     * An area without a configured list yields an empty list, so callers get no labels, no matches
     * and an empty count map rather than an exception.
     */
    public static List<UsageField> fieldsFor(Area area) {
        return FIELDS_BY_AREA.getOrDefault(area, Collections.emptyList());
    }

    /** key -> label, in display order. */
    public static Map<String, String> fieldLabels(Area area) {
        // LinkedHashMap keeps the field list order; a repeated key would keep its first position
        // but take the later label.
        Map<String, String> labels = new LinkedHashMap<>();
        fieldsFor(area).forEach(field -> labels.put(field.key(), field.label()));
        // Returned read-only, so callers cannot alter the label table.
        return Collections.unmodifiableMap(labels);
    }

    /**
     * Tries fields in list order and returns the first whose matchers accept the codes, or empty
     * when none does, including for areas without fields. Codes are compared with enum names
     * exactly, so any difference in case or spelling never matches.
     */
    public static Optional<UsageField> fieldFor(Area area, String subAreaCode, String actionCode) {
        return fieldsFor(area).stream().filter(field -> field.matches(subAreaCode, actionCode)).findFirst();
    }

    public static Map<String, Integer> zeroFilledCounts(Area area, Collection<UsageCount> rows) {
        // Every field key is seeded with 0 first, so fields without rows still appear and the map
        // follows display order.
        Map<String, Integer> counts = new LinkedHashMap<>();
        fieldsFor(area).forEach(field -> counts.put(field.key(), 0));
        // Each row is classified with fieldFor. Unmatched rows are ignored, and rows that land on
        // the same key are added together. In Contracts, rows (MANAGEMENT, UPDATE, 3) and
        // (OVERVIEW, UNARCHIVE, 2) both map to CONTRACT_RECORD_CHANGES, which goes from 0 to 3 to
        // 5.
        rows.forEach(row -> fieldFor(area, row.subArea(), row.action())
                .ifPresent(field -> counts.merge(field.key(), row.count(), Integer::sum)));
        // Unlike fieldLabels, this map is returned mutable.
        return counts;
    }

    /**
     * Adds every value, zero-filled ones included; an empty map gives 0, and the int sum wraps
     * past Integer.MAX_VALUE.
     */
    public static int total(Map<String, Integer> counts) {
        return counts.values().stream().mapToInt(Integer::intValue).sum();
    }

}
