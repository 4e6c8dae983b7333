/*
 * Rewrites references from a source shred report so they point at its copy, for both column
 * batches and row updates. Column batches go through remapColumns, which rewrites column refs,
 * group refs, option ids in patch values and column ids inside formulas, using a string map of
 * column ids built once per batch. Row updates go through remap, which resolves each column ref
 * against the copy's real columns and re-points select and multiselect option ids using the option
 * map of that copy column. A ref or id with no mapping is passed through unchanged, so a partial
 * mapping only touches what it knows. The code here only reads the four maps and never writes to
 * them.
 */
package com.calvitra.nextgen.service.shredding.review;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.dto.shredding.ShredCellChange;
import com.calvitra.nextgen.dto.shredding.ShredColumnChange;
import com.calvitra.shredformula.refs.FormulaRefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The id translations that turn source-report references into copy references.
 *
 * <p>Columns, groups and options copied into a new report get new ids. Row updates carry a
 * {@code c:<sourceColumnId>} tag, a {@code select} value is an option id, and the owner or exempt
 * chips of a duplicated column name their options by their source ids. Each of those is rewritten
 * here to point at the copy instead.
 *
 * <p>{@link #none()} is the empty mapping, under which nothing is rewritten.
 */
public record ShredRefMapping(Map<Integer, Integer> columnIdBySourceId,
                              Map<String, Integer> columnIdByClientKey,
                              Map<Integer, Map<Integer, Integer>> optionIdsBySourceIdPerColumn,
                              Map<Integer, Integer> groupIdBySourceId) {

    /** A mapping with no groups to map. */
    public ShredRefMapping(Map<Integer, Integer> columnIdBySourceId,
                           Map<String, Integer> columnIdByClientKey,
                           Map<Integer, Map<Integer, Integer>> optionIdsBySourceIdPerColumn) {
        // The group map is left empty, so group refs and sourceGroupId values always pass through
        // unchanged.
        this(columnIdBySourceId, columnIdByClientKey, optionIdsBySourceIdPerColumn, Map.of());
    }

    /**
     * Compared with a column's type in remapOptions; a value of any other type is returned
     * untouched.
     */
    private static final String SELECT_TYPE = "select";
    private static final String MULTISELECT_TYPE = "multiselect";

    /**
     * Both isEmpty and the early check in remapColumns are true for this mapping, so both entry
     * points return their input list as given.
     */
    public static ShredRefMapping none() {
        return new ShredRefMapping(Map.of(), Map.of(), Map.of());
    }

    /**
     * A copy with no groups to map: every copied column uses the given option id mapping.
     */
    public static ShredRefMapping forCopy(Map<Integer, Integer> columnIdBySourceId,
                                          Map<Integer, Integer> optionIdBySourceId) {
        // Delegates with an empty group map, so only columns and options are re-pointed.
        return forCopy(columnIdBySourceId, Map.of(), optionIdBySourceId);
    }

    /**
     * A copy with groups: every copied column uses the given option id mapping, and group references
     * are re-pointed at the copied groups.
     */
    public static ShredRefMapping forCopy(Map<Integer, Integer> columnIdBySourceId,
                                          Map<Integer, Integer> groupIdBySourceId,
                                          Map<Integer, Integer> optionIdBySourceId) {
        // Option maps are keyed by the copy's column id, the values of columnIdBySourceId, because
        // lookups happen after a ref has been remapped; e.g. columns {5→12, 6→13} with options
        // {100→200} give {12→{100→200}, 13→{100→200}}.
        Map<Integer, Map<Integer, Integer>> perColumn = new HashMap<>();
        // Every copied column shares the same option map instance, and columnIdByClientKey is left
        // empty, so client-key refs in row updates only resolve through pending duplicates.
        columnIdBySourceId.values().forEach(columnId -> perColumn.put(columnId, optionIdBySourceId));
        return new ShredRefMapping(columnIdBySourceId, Map.of(), perColumn, groupIdBySourceId);
    }

    /**
     * Groups are not counted, so a mapping holding only groups is empty for row updates even
     * though remapColumns still rewrites its group refs.
     */
    public boolean isEmpty() {
        return columnIdBySourceId.isEmpty() && columnIdByClientKey.isEmpty();
    }

    /**
     * Rewrites a column batch onto the copy's ids: column and group references, option ids in
     * patches, and column references inside formulas.
     */
    public List<ShredColumnChange> remapColumns(List<ShredColumnChange> changes) {
        // With nothing to map, the same list instance is returned; columnIdByClientKey plays no
        // part in column batches.
        if (columnIdBySourceId.isEmpty() && groupIdBySourceId.isEmpty()) return changes;
        // Built once and shared by every change, for both the top-level formula and the patch
        // formula.
        Map<String, String> formulaRefs = formulaRefsBySourceRef();
        return changes.stream().map(change -> remapColumn(change, formulaRefs)).toList();
    }

    private ShredColumnChange remapColumn(ShredColumnChange change,
                                          Map<String, String> formulaRefs) {
        // A null entry stays null, so the output list keeps the input's positions.
        if (change == null) return null;
        // A source id with no mapping is kept as it is rather than dropped.
        Integer sourceColumnId = change.sourceColumnId() == null
                ? null
                : columnIdBySourceId.getOrDefault(change.sourceColumnId(), change.sourceColumnId());
        Integer sourceGroupId = change.sourceGroupId() == null
                ? null
                : groupIdBySourceId.getOrDefault(change.sourceGroupId(), change.sourceGroupId());
        // A duplicated group's columns name their source column refs; remap them onto the copy's ids.
        List<ShredColumnChange.GroupColumnCopy> columns = change.columns() == null
                ? null
                : change.columns().stream()
                .map(copy -> copy == null
                        ? null
                        : new ShredColumnChange.GroupColumnCopy(remapColumnRef(copy.sourceColumnRef()), copy.clientKey(), copy.name()))
                .toList();
        // Remapped before optionIdsOf is called, so option lookups use the copy's column id,
        // matching how forCopy keys its option maps.
        String columnRef = remapColumnRef(change.columnRef());
        // Each entry of the order list is remapped on its own; entries that are not report-column
        // refs stay as written.
        List<String> order = change.order() == null ? null
                : change.order().stream().map(this::remapColumnRef).toList();
        return new ShredColumnChange(
                change.op(),
                columnRef,
                sourceColumnId,
                change.clientKey(),
                change.name(),
                change.headerColor(),
                change.copyValues(),
                remapGroupRef(change.groupRef()),
                sourceGroupId,
                change.color(),
                columns,
                change.type(), change.pinned(), change.renamable(), change.repeatable(),
                change.values(), change.numberFormat(), change.numberUnit(), change.numberUnitPosition(),
                change.width(),
                order,
                // A patch can carry source option ids in its values and source column ids in its
                // formula.
                remapPatch(change.patch(), optionIdsOf(columnRef), formulaRefs),
                remapFormula(change.formula(), formulaRefs));
    }

    /** Option ids are mapped per column, so a ref resolves against its own column's map. */
    private Map<Integer, Integer> optionIdsOf(String columnRef) {
        // Falls back to an empty map when the ref does not parse, is not a report column, or has
        // no option map, which leaves every value id unchanged.
        return ShredColumnRef.parse(columnRef)
                .filter(ShredColumnRef::isReportColumn)
                .<Map<Integer, Integer>>map(ref -> optionIdsBySourceIdPerColumn
                        .getOrDefault(ref.columnId(), Map.of()))
                .orElse(Map.of());
    }

    /**
     * Rewrites a patch: value ids onto the copy's options, and the formula's refs onto the copy's
     * column ids.
     */
    private static ShredColumnChange.ShredColumnPatch remapPatch(
            ShredColumnChange.ShredColumnPatch patch,
            Map<Integer, Integer> optionIds,
            Map<String, String> formulaRefs) {
        // A change with no patch keeps a null patch.
        if (patch == null) return null;
        return new ShredColumnChange.ShredColumnPatch(
                patch.name(), patch.type(), patch.headerColor(), patch.pinned(), patch.renamable(),
                patch.repeatable(),
                remapValues(patch.values(), optionIds),
                patch.numberFormat(), patch.numberUnit(), patch.numberUnitPosition(),
                remapFormula(patch.formula(), formulaRefs));
    }

    /**
     * Rewrites the option ids of {@code values} to the copy's options. Values without an id, and ids
     * with no mapping, pass through unchanged.
     */
    static List<ShredColumnChange.ColumnValue> remapValues(
            List<ShredColumnChange.ColumnValue> values, Map<Integer, Integer> optionIds) {
        // A null list stays null, and null elements or values without an id are kept as they are.
        if (values == null) return null;
        // Builds a new list; e.g. value id 100 with options {100→200} becomes 200, while id 101
        // with no entry stays 101.
        return values.stream()
                .map(value -> value == null || value.id() == null
                        ? value
                        : new ShredColumnChange.ColumnValue(
                        optionIds.getOrDefault(value.id(), value.id()), value.value(), value.color()))
                .toList();
    }

    /**
     * Source column id, as written in a formula ref, to its copy id.
     */
    private Map<String, String> formulaRefsBySourceRef() {
        // Both sides are written as decimal strings for FormulaRefs.rewrite, e.g. {5→12} becomes
        // {"5"→"12"}.
        Map<String, String> formulaRefs = new HashMap<>();
        columnIdBySourceId.forEach((sourceId, copyId) -> formulaRefs.put(String.valueOf(sourceId), String.valueOf(copyId)));
        return formulaRefs;
    }

    private static String remapFormula(String formula, Map<String, String> formulaRefs) {
        // A null formula stays null.
        return formula == null ? null : FormulaRefs.rewrite(formula, formulaRefs);
    }

    private String remapGroupRef(String groupRef) {
        // The map step yields empty when the group has no entry, so an unmapped or non-report
        // group ref is returned exactly as given.
        return ShredGroupRef.parse(groupRef)
                .filter(ShredGroupRef::isReportGroup)
                .map(ref -> groupIdBySourceId.get(ref.groupId()))
                .map(ShredGroupRef::ofGroup)
                .orElse(groupRef);
    }

    private String remapColumnRef(String columnRef) {
        // Same pattern as groups: a report-column ref whose id is mapped is rebuilt with
        // ShredColumnRef.ofColumn, and anything else is returned unchanged.
        return ShredColumnRef.parse(columnRef)
                .filter(ShredColumnRef::isReportColumn)
                .map(ref -> columnIdBySourceId.get(ref.columnId()))
                .map(ShredColumnRef::ofColumn)
                .orElse(columnRef);
    }

    /**
     * With no pending changes, a client-key ref can only resolve through columnIdByClientKey.
     */
    public List<ShredCellChange> remap(List<ShredCellChange> changes,
                                       ShredReportTemplate copy) {
        return remap(changes, copy, List.of());
    }

    /**
     * Remaps row updates against the copy's real columns.
     *
     * <p>{@code pendingColumnChanges} are column changes not yet applied. A row update that names a
     * pending DUPLICATE (or a column of a pending DUPLICATE_GROUP) by {@code c:<clientKey>} has its
     * value remapped against the source column's options; any other unresolved ref is left untouched.
     */
    public List<ShredCellChange> remap(List<ShredCellChange> changes,
                                       ShredReportTemplate copy,
                                       List<ShredColumnChange> pendingColumnChanges) {
        // Returns the input list itself when there are no column or client-key mappings.
        if (isEmpty()) return changes;
        // Copy columns are indexed by id; Collectors.toMap throws IllegalStateException if two
        // columns share an id.
        Map<Integer, ShredReportTemplate.Column> columnsById = copy.getColumns().stream()
                .collect(Collectors.toMap(ShredReportTemplate.Column::getId, Function.identity()));
        // Client key -> source column id, from both a DUPLICATE's top-level sourceColumnId and the
        // nested column copies of a DUPLICATE_GROUP.
        Map<String, Integer> duplicateSourceByClientKey = new HashMap<>();
        // DUPLICATE changes are indexed by their bare client key, so a ref to the pending column
        // finds the column whose options it should follow.
        pendingColumnChanges.stream()
                .filter(change -> change != null
                        && "DUPLICATE".equals(change.op())
                        && change.sourceColumnId() != null)
                .forEach(change -> duplicateSourceByClientKey
                        .put(ShredColumnRef.bareClientKey(change.clientKey()), change.sourceColumnId()));
        // Runs after the DUPLICATE pass, so a group column copy with the same bare client key
        // overwrites the earlier entry; only copies whose source ref is a report column are
        // recorded.
        pendingColumnChanges.stream()
                .filter(change -> change != null
                        && "DUPLICATE_GROUP".equals(change.op()))
                .flatMap(change -> change.columnsOrEmpty().stream())
                .filter(Objects::nonNull)
                .forEach(columnCopy -> ShredColumnRef.parse(columnCopy.sourceColumnRef())
                        .filter(ShredColumnRef::isReportColumn)
                        .ifPresent(ref -> duplicateSourceByClientKey.put(
                                ShredColumnRef.bareClientKey(columnCopy.clientKey()), ref.columnId())));
        // Each change is mapped on its own; the result is a new list of the same length.
        return changes.stream().map(change -> remap(change, columnsById, duplicateSourceByClientKey)).toList();
    }

    private ShredCellChange remap(ShredCellChange change,
                                  Map<Integer, ShredReportTemplate.Column> columnsById,
                                  Map<String, Integer> duplicateSourceByClientKey) {
        if (change == null) return null;
        // A column ref that does not parse leaves the change untouched.
        ShredColumnRef ref = ShredColumnRef.parse(change.columnRef()).orElse(null);
        if (ref == null) return change;
        // Report-column refs resolve through the source id map, and client-key refs resolve
        // through the client-key map.
        Integer columnId = ref.isReportColumn()
                ? columnIdBySourceId.get(ref.columnId())
                : columnIdByClientKey.get(ref.clientKey());
        // The mapped id must also exist among the copy's columns; otherwise the pending-duplicate
        // path below is tried.
        ShredReportTemplate.Column column = columnId == null ? null : columnsById.get(columnId);
        if (column != null) {
            Map<Integer, Integer> optionIds = optionIdsBySourceIdPerColumn.getOrDefault(columnId, Map.of());
            // E.g. ref c:5 with {5→12} on a select column, value 100 and options {12→{100→200}},
            // gives columnRef "c:12" and value 200.
            return change.withColumnRefAndValue(
                    "c:" + columnId,
                    remapOptions(column.getType(), change.value(), optionIds));
        }
        // A pending column referenced by c:<clientKey>. If it duplicates a report column, remap its
        // option ids against the source column's map; otherwise pass it through. The columnRef stays
        // the client key.
        ShredReportTemplate.Column duplicateSource = ref.isReportColumn() ? null
                : columnsById.get(duplicateSourceByClientKey.get(ref.clientKey()));
        // Report-column refs that did not resolve, and client keys with no pending duplicate or no
        // matching copy column, are returned unchanged.
        if (duplicateSource == null) return change;
        // The option map is taken from the column found by the pending duplicate's recorded id.
        Map<Integer, Integer> optionIds = optionIdsBySourceIdPerColumn
                .getOrDefault(duplicateSource.getId(), Map.of());
        return change.withColumnRefAndValue(
                change.columnRef(),
                remapOptions(duplicateSource.getType(), change.value(), optionIds));
    }

    /**
     * Re-points the option ids of a {@code select} or {@code multiselect} value at the copy's
     * options; other values pass through unchanged.
     */
    static JsonNode remapOptions(String type, JsonNode value, Map<Integer, Integer> optionIds) {
        // Only a Java null returns null; a JSON null node reaches remapOption and is returned as
        // it is, because it is not an int.
        if (value == null) return null;
        if (SELECT_TYPE.equals(type)) return remapOption(value, optionIds);
        // A multiselect value that is not an array is returned unchanged; otherwise a new array is
        // built in the same order, leaving the input node untouched.
        if (MULTISELECT_TYPE.equals(type) && value.isArray()) {
            ArrayNode remapped = JsonNodeFactory.instance.arrayNode();
            value.forEach(option -> remapped.add(remapOption(option, optionIds)));
            return remapped;
        }
        return value;
    }

    private static JsonNode remapOption(JsonNode option, Map<Integer, Integer> optionIds) {
        // Only int nodes are mapped, so a textual "100" or an unmapped id comes back as the same
        // node; e.g. 100 with {100→200} becomes IntNode 200.
        Integer optionId = option.isInt() ? optionIds.get(option.intValue()) : null;
        return optionId == null ? option : IntNode.valueOf(optionId);
    }
}
