/*
 * Turns a list of requested column and group changes into ordered operations plus refusals,
 * without touching the template it reads. plan builds a Draft that mirrors the template's columns
 * and groups. It then sends each change through planOne to a per-kind planner. That planner checks
 * the change against the draft as earlier changes left it, updates the draft, and appends one or
 * more Op records tagged with the change's index. A refused change adds an error and leaves the
 * draft as it was, and later changes still run. Formulas are checked once at the end against the
 * final draft, and only when no change was refused.
 */
package com.calvitra.nextgen.service.shredding.review;

import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate.Column;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate.Group;
import com.calvitra.nextgen.dto.shredding.ShredColumnChange;
import com.calvitra.nextgen.dto.shredding.ShredColumnChange.ColumnValue;
import com.calvitra.nextgen.dto.shredding.ShredColumnChange.GroupColumnCopy;
import com.calvitra.nextgen.dto.shredding.ShredColumnChange.ShredColumnPatch;
import com.calvitra.nextgen.dto.shredding.ShredReviewError;
import com.calvitra.nextgen.dto.shredding.ShredReviewError.Code;
import com.calvitra.shreddingtemplate.util.ShreddingTemplateColors;
import com.calvitra.shreddingtemplate.util.ShreddingTemplateColumnRules;
import com.calvitra.shreddingtemplate.util.ShreddingTemplateFormulas;
import com.calvitra.shreddingtemplate.util.ShreddingTemplateNames;
import com.calvitra.shredformula.check.FormulaChecker;
import com.calvitra.shredformula.check.FormulaDeleteMessage;
import com.calvitra.shredformula.graph.FormulaDependencyGraph;
import com.calvitra.shredformula.model.FormulaColumn;
import com.calvitra.shredformula.model.FormulaColumnType;
import com.calvitra.shredformula.refs.FormulaRefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class ShredColumnChangeValidator {

    /**
     * The op strings planOne matches for column changes; the group op names are matched as
     * literals in the switch.
     */
    public static final String RENAME = "RENAME";
    public static final String DUPLICATE = "DUPLICATE";
    public static final String REMOVE = "REMOVE";
    public static final String ADD = "ADD";
    public static final String EDIT = "EDIT";
    public static final String REORDER = "REORDER";
    public static final String RESIZE = "RESIZE";

    /**
     * Core column names are normalised once here, so lookups compare normalised forms;
     * columnNameRefusal checks column names against this set, while group names are never checked
     * against it.
     */
    private static final Set<String> CORE_NAME_KEYS = ShreddingTemplateNames.CORE_COLUMN_NAMES.stream()
            .map(ShreddingTemplateNames::normaliseName)
            .collect(Collectors.toSet());

    private ShredColumnChangeValidator() {}

    /**
     * Every op carries the index of the change that produced it, and one change can yield several
     * ops with the same index, as when a Remove is followed by an Ungroup.
     */
    public sealed interface Op {
        int index();
    }

    /**
     * refKey is the resolved draft key, and name is already trimmed.
     */
    public record Rename(int index, String refKey, String name) implements Op {}

    /**
     * clientKey is the bare client key; sourceColumnId is the numeric id the source was looked up
     * by; headerColor is passed on as given and may be null.
     */
    public record Duplicate(int index, String clientKey, int sourceColumnId,
                            String name, String headerColor, boolean copyValues) implements Op {}

    public record Remove(int index, String refKey) implements Op {}

    public record RenameGroup(int index, String refKey, String name) implements Op {}

    /**
     * One entry per source group member, in the same order as the source's member keys, holding
     * the copy's bare client key and trimmed name.
     */
    public record ColumnCopy(String sourceRefKey, String clientKey, String name) {}

    public record DuplicateGroup(int index, String clientKey, int sourceGroupId, String name, String color,
                                 boolean copyValues, List<ColumnCopy> columns) implements Op {}

    public record RemoveGroup(int index, String refKey) implements Op {}

    /**
     * memberRefKeys are resolved draft keys, in the order the change listed them.
     */
    public record CreateGroup(int index, String clientKey, String name, String color,
                              boolean renamable, boolean repeatable, List<String> memberRefKeys) implements Op {}

    public record Ungroup(int index, String refKey) implements Op {}

    /**
     * headerColor is never null here, since an absent color becomes an empty string; renamable is
     * true unless the change sent false.
     */
    public record Add(int index, String clientKey, String name, String type, String headerColor,
                      boolean pinned, boolean renamable, boolean repeatable, List<ColumnValue> values,
                      String numberFormat, String numberUnit, String numberUnitPosition,
                      Integer width, String formula) implements Op {}

    /**
     * Carries the raw patch rather than the effective values the planner derived from it.
     */
    public record Edit(int index, String refKey, ShredColumnPatch patch) implements Op {}

    /**
     * columnRefKeys names every draft column exactly once, resolved to draft keys.
     */
    public record Reorder(int index, List<String> columnRefKeys) implements Op {}

    public record Resize(int index, String refKey, int width) implements Op {}

    /**
     * ops still holds the operations of accepted changes when errors is non-empty, because a
     * refused change contributes no op.
     */
    public record Plan(List<ShredReviewError> errors, List<Op> ops) {}

    /** A column as the plan tracks it. */
    private record Picture(String name, boolean pinned, boolean repeatable,
                           boolean renamable, boolean duplicate, String groupKey,
                           String type, String formula) {
        /**
         * Only the name changes; pinned, group, type and formula carry over.
         */
        Picture renamed(String newName) {
            return new Picture(newName, pinned, repeatable, renamable, duplicate, groupKey, type, formula);
        }

        /**
         * A duplicated column is always unpinned and flagged as a duplicate, and keeps its
         * source's group key, so it lands in the same group.
         */
        Picture duplicated(String newName) {
            return new Picture(newName, false, repeatable, renamable, true, groupKey, type, formula);
        }

        /** The copy a group duplication adds: unpinned and not marked as a duplicate. */
        Picture copiedInto(String newName, String newGroupKey, String newFormula) {
            // The formula is passed in rather than kept, so a group copy can receive a formula
            // whose member references point at the new copies.
            return new Picture(newName, false, repeatable, renamable, false, newGroupKey, type, newFormula);
        }

        Picture edited(String newName, boolean newPinned, boolean newRepeatable, boolean newRenamable,
                       String newFormula) {
            // duplicate, groupKey and type are kept; planEdit refuses type changes before this is
            // called.
            return new Picture(newName, newPinned, newRepeatable, newRenamable, duplicate, groupKey, type, newFormula);
        }

        Picture assignedToGroup(String newGroupKey) {
            // Used when an ungrouped column joins a newly created group; every other field is
            // kept.
            return new Picture(name, pinned, repeatable, renamable, duplicate, newGroupKey, type, formula);
        }

        Picture ungrouped() {
            // A null group key marks the column as ungrouped, as memberKeys and the
            // pinned-in-group check read it.
            return new Picture(name, pinned, repeatable, renamable, duplicate, null, type, formula);
        }
    }

    /** A group as the plan tracks it. */
    private record GroupPicture(String name, String color, boolean repeatable,
                                boolean renamable, boolean duplicate) {
        GroupPicture renamed(String newName) {
            // Only the name changes; the group's color and flags carry over.
            return new GroupPicture(newName, color, repeatable, renamable, duplicate);
        }

        /** A copy of this group under a new name and color, marked as a duplicate. */
        GroupPicture duplicated(String newName, String newColor) {
            // repeatable and renamable carry over from the source group.
            return new GroupPicture(newName, newColor, repeatable, renamable, true);
        }
    }

    /**
     * Mutable mirror of the template that the planners share for one plan call. The four maps must
     * stay in step: any change to a name goes through removeColumn then putColumn, or through
     * replaceColumn, so the name index drops the old key. The LinkedHashMaps keep template order
     * and then insertion order, and memberKeys and formulaColumns inherit that order.
     */
    private static final class Draft {

        private final Map<String, Picture> columns = new LinkedHashMap<>();
        /**
         * Normalised column name to the one ref key holding it; if two columns share a normalised
         * name, the later put wins the entry.
         */
        private final Map<String, String> columnRefKeyByNameKey = new HashMap<>();
        private final Map<String, GroupPicture> groups = new LinkedHashMap<>();
        private final Map<String, String> groupRefKeyByNameKey = new HashMap<>();

        /** Column ref keys a change in this pass set a formula on, mapped to the change's index. */
        private final Map<String, Integer> formulaSetByIndex = new LinkedHashMap<>();

        /**
         * Groups are read before columns; a column's group key is built from its group id with the
         * same ShredGroupRef.ofGroup call, so it matches a key in groups.
         */
        Draft(ShredReportTemplate copy) {
            for (Group group : copy.getGroups()) {
                String refKey = ShredGroupRef.ofGroup(group.getId());
                // The duplicate flag is true whenever the template records a duplicatedFromId.
                groups.put(refKey, new GroupPicture(group.getName(), group.getColor(),
                        group.isRepeatable(), group.isRenamable(), group.getDuplicatedFromId() != null));
                groupRefKeyByNameKey.put(ShreddingTemplateNames.normaliseName(group.getName()), refKey);
            }
            for (Column column : copy.getColumns()) {
                String refKey = ShredColumnRef.ofColumn(column.getId());
                // A column with no group id gets a null group key, which means ungrouped
                // throughout the planners.
                String groupKey = column.getGroupId() == null
                        ? null : ShredGroupRef.ofGroup(column.getGroupId());
                columns.put(refKey, new Picture(column.getName(), column.isPinned(), column.isRepeatable(),
                        column.isRenamable(), column.getDuplicatedFromId() != null, groupKey,
                        column.getType(), column.getFormula()));
                columnRefKeyByNameKey.put(ShreddingTemplateNames.normaliseName(column.getName()), refKey);
            }
        }

        /** A client key is taken across column and group draft refs combined. */
        boolean isClientKeyTaken(String clientKey) {
            // Checking both namespaces means one client key cannot name a new column and a new
            // group at once; for example, adding a column with "k1" makes a later CREATE_GROUP
            // with "k1" return NAME_INVALID.
            return columns.containsKey(ShredColumnRef.ofClientKey(clientKey))
                    || groups.containsKey(ShredGroupRef.ofClientKey(clientKey));
        }

        /** The ref keys of the columns in the given group. */
        List<String> memberKeys(String groupKey) {
            // Scans every column, so the result follows the draft's column order; groupKey must be
            // non-null because equals is called on it; the returned list is a fresh one, so
            // callers may change the draft while walking it.
            return columns.entrySet().stream()
                    .filter(entry -> groupKey.equals(entry.getValue().groupKey()))
                    .map(Map.Entry::getKey)
                    .toList();
        }

        void putColumn(String refKey, Picture column) {
            // Does not drop a previous name key for the same ref; a caller renaming an existing
            // column must remove it first or use replaceColumn.
            columns.put(refKey, column);
            columnRefKeyByNameKey.put(ShreddingTemplateNames.normaliseName(column.name()), refKey);
        }

        void removeColumn(String refKey) {
            // The name key removed is the one derived from the removed column's own name.
            Picture column = columns.remove(refKey);
            if (column != null) {
                columnRefKeyByNameKey.remove(ShreddingTemplateNames.normaliseName(column.name()));
            }
        }

        /** Drop `refKey`'s previous name, then record its new one. */
        void replaceColumn(String refKey, Picture column) {
            // The earlier name key is read before putColumn overwrites the entry; without that
            // step the old name would stay held by this column and refuse other columns.
            Picture previous = columns.get(refKey);
            if (previous != null) {
                columnRefKeyByNameKey.remove(ShreddingTemplateNames.normaliseName(previous.name()));
            }
            putColumn(refKey, column);
        }

        void putGroup(String refKey, GroupPicture group) {
            // Like putColumn, this does not drop a prior name key, so planRenameGroup removes the
            // group first.
            groups.put(refKey, group);
            groupRefKeyByNameKey.put(ShreddingTemplateNames.normaliseName(group.name()), refKey);
        }

        List<FormulaColumn> formulaColumns() {
            // Every draft column goes in, formula or not, so the checker sees all names and types;
            // refs come from formulaRefOf, so they match what usedByFormula and the rewrite map
            // use.
            return columns.entrySet().stream()
                    .map(entry -> new FormulaColumn(formulaRefOf(entry.getKey()), entry.getValue().name(),
                            FormulaColumnType.fromColumnType(entry.getValue().type()),
                            entry.getValue().formula()))
                    .toList();
        }

        /** Whether a formula uses any of {@code columnRefKeys}. */
        boolean usedByFormula(Set<String> columnRefKeys) {
            // Keys are turned into formula refs first; a present deletion message from
            // FormulaDeleteMessage is read as some formula using one of them.
            Set<String> removing = columnRefKeys.stream()
                    .map(ShredColumnChangeValidator::formulaRefOf)
                    .collect(Collectors.toSet());
            return FormulaDeleteMessage.forDeletion(formulaColumns(), removing).isPresent();
        }

        /**
         * Queue a formula check for a copy, but only when its source had a formula set in this pass.
         */
        void markCopyForFormulaCheck(String sourceRefKey, String copyRefKey, int index) {
            // A copy of a column whose formula was not set in this pass is not queued; the copy
            // gets the duplicating change's index, so its refusal points at that change.
            if (formulaSetByIndex.containsKey(sourceRefKey)) {
                formulaSetByIndex.put(copyRefKey, index);
            }
        }

        void removeGroup(String refKey) {
            // The name key dropped is derived from the removed group's own name.
            GroupPicture group = groups.remove(refKey);
            if (group != null) {
                groupRefKeyByNameKey.remove(ShreddingTemplateNames.normaliseName(group.name()));
            }
        }
    }

    /** Plan `changes` against a fresh copy of `copy`, accruing refusals in order. */
    public static Plan plan(ShredReportTemplate copy, List<ShredColumnChange> changes) {
        // Every planner reads and writes this one draft, so each change sees the effects of all
        // accepted changes before it.
        Draft draft = new Draft(copy);
        List<ShredReviewError> errors = new ArrayList<>();
        List<Op> ops = new ArrayList<>();
        for (int index = 0; index < changes.size(); index++) {
            ShredColumnChange change = changes.get(index);
            // A null return means the change was accepted and its ops were appended; a refusal
            // appends nothing.
            ShredReviewError.Code refusal = planOne(index, change, draft, ops);
            if (refusal != null) {
                // The error keeps the change's position in the list, so a client can match
                // refusals to requests even when several are refused.
                errors.add(ShredReviewError.of(index, ShredColumnChange.errorKindOf(change), refusal,
                        ShredColumnChange.refOf(change)));
            }
        }
        // formulas are checked only once every change planned cleanly, against the final draft
        if (errors.isEmpty()) {
            errors.addAll(formulaErrors(draft, changes));
        }
        // Errors are in change order, and formula errors come only when this list was empty before
        // the formula pass.
        return new Plan(errors, ops);
    }

    /** An invalid-formula refusal for each formula set in this pass that the checker rejects. */
    private static List<ShredReviewError> formulaErrors(Draft draft, List<ShredColumnChange> changes) {
        // The columns and the dependency graph are built once from the final draft and shared by
        // every check, so each formula is judged against the names and formulas as they stand
        // after all changes.
        List<FormulaColumn> formulaColumns = draft.formulaColumns();
        FormulaDependencyGraph graph = FormulaDependencyGraph.of(formulaColumns);
        List<ShredReviewError> errors = new ArrayList<>();
        // Iteration follows the order keys were first queued; a later put for the same key keeps
        // that position but replaces the index, so an Edit after an Add on one column reports
        // under the Edit's index.
        draft.formulaSetByIndex.forEach((refKey, index) -> {
            Picture column = draft.columns.get(refKey);
            // A column queued earlier and removed by a later change has nothing left to check.
            if (column == null) {
                return;
            }
            var check = FormulaChecker.check(column.formula(), formulaRefOf(refKey),
                    formulaColumns, graph);
            if (!check.isValid()) {
                // The index leads back to the change, which supplies the error's kind and ref.
                ShredColumnChange change = changes.get(index);
                errors.add(ShredReviewError.of(index, ShredColumnChange.errorKindOf(change),
                        ShredReviewError.Code.INVALID_FORMULA, ShredColumnChange.refOf(change)));
            }
        });
        // distinct collapses errors that compare equal, as can happen when several copies from one
        // group duplication fail under the same index.
        return errors.stream().distinct().toList();
    }

    private static Code planOne(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        // A null change or op is refused with UNKNOWN_COLUMN rather than thrown.
        if (change == null || change.op() == null) {
            return Code.UNKNOWN_COLUMN;
        }
        return switch (change.op()) {
            case RENAME -> planRename(index, change, draft, ops);
            case DUPLICATE -> planDuplicate(index, change, draft, ops);
            case REMOVE -> planRemove(index, change, draft, ops);
            case ADD -> planAdd(index, change, draft, ops);
            case EDIT -> planEdit(index, change, draft, ops);
            case REORDER -> planReorder(index, change, draft, ops);
            case RESIZE -> planResize(index, change, draft, ops);
            case "RENAME_GROUP" -> planRenameGroup(index, change, draft, ops);
            case "DUPLICATE_GROUP" -> planDuplicateGroup(index, change, draft, ops);
            case "REMOVE_GROUP" -> planRemoveGroup(index, change, draft, ops);
            case "CREATE_GROUP" -> planCreateGroup(index, change, draft, ops);
            case "UNGROUP" -> planUngroup(index, change, draft, ops);
            // Any op string not listed above is refused with UNKNOWN_COLUMN.
            default -> Code.UNKNOWN_COLUMN;
        };
    }

    private static Code planRename(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        // A ref that does not parse or names no draft column gives UNKNOWN_COLUMN.
        String refKey = columnRefKeyOf(change.columnRef());
        Picture column = refKey == null ? null : draft.columns.get(refKey);
        if (column == null) {
            return Code.UNKNOWN_COLUMN;
        }
        if (!column.renamable()) {
            return Code.NOT_RENAMABLE;
        }
        String name = trimmed(change.name());
        // Passing the column's own key means keeping its current name, or one normalising to it,
        // is not NAME_IN_USE.
        Code nameRefusal = columnNameRefusal(name, refKey, draft.columnRefKeyByNameKey);
        if (nameRefusal != null) {
            return nameRefusal;
        }
        // Compared exactly after trimming, so a name that differs only in ways normalisation
        // ignores still yields a Rename op.
        if (name.equals(column.name())) {
            return null; // unchanged name: nothing to do
        }
        // replaceColumn keeps the name index in step and the column's place in draft order,
        // freeing the old name for later changes in this pass.
        draft.replaceColumn(refKey, column.renamed(name));
        ops.add(new Rename(index, refKey, name));
        return null;
    }

    private static Code planDuplicate(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        // The source is named by numeric id, so a missing id is refused outright.
        if (change.sourceColumnId() == null) {
            return Code.UNKNOWN_COLUMN;
        }
        // The lookup key comes from ShredColumnRef.ofColumn on the id, so only a column keyed that
        // way in the draft can be a source.
        Picture source = draft.columns.get(ShredColumnRef.ofColumn(change.sourceColumnId()));
        if (source == null) {
            return Code.UNKNOWN_COLUMN;
        }
        // Pinned columns cannot be duplicated.
        if (source.pinned()) {
            return Code.NOT_DUPLICABLE;
        }
        String clientKey = ShredColumnRef.bareClientKey(change.clientKey());
        // An empty client key, or one already used by any draft column or group, gives
        // NAME_INVALID.
        if (clientKey.isEmpty() || draft.isClientKeyTaken(clientKey)) {
            return Code.NAME_INVALID;
        }
        // A null header color skips the check; a non-null one must pass isValidHeaderColor.
        if (change.headerColor() != null && !ShreddingTemplateColors.isValidHeaderColor(change.headerColor())) {
            return Code.INVALID_VALUE;
        }
        String name = trimmed(change.name());
        // No own key is passed, so any column already holding the normalised name refuses the
        // copy.
        Code nameRefusal = columnNameRefusal(name, null, draft.columnRefKeyByNameKey);
        if (nameRefusal != null) {
            return nameRefusal;
        }
        String copyRefKey = ShredColumnRef.ofClientKey(clientKey);
        draft.putColumn(copyRefKey, source.duplicated(name));
        // The source key is rebuilt from the id, matching the key the source was found under.
        draft.markCopyForFormulaCheck(ShredColumnRef.ofColumn(change.sourceColumnId()), copyRefKey, index);
        ops.add(new Duplicate(index, clientKey, change.sourceColumnId(), name,
                change.headerColor(), change.copiesValues()));
        return null;
    }

    private static Code planRemove(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        // Same resolution as rename: unparseable or absent refs give UNKNOWN_COLUMN.
        String refKey = columnRefKeyOf(change.columnRef());
        Picture column = refKey == null ? null : draft.columns.get(refKey);
        if (column == null) {
            return Code.UNKNOWN_COLUMN;
        }
        // Checked before removal against the current draft; if any formula refers to this column,
        // nothing is removed.
        if (draft.usedByFormula(Set.of(refKey))) {
            return Code.COLUMN_USED_BY_FORMULA;
        }
        draft.removeColumn(refKey);
        ops.add(new Remove(index, refKey));
        // a group left with fewer than two members is dissolved
        String groupKey = column.groupKey();
        // For example, removing one of a group's two members leaves one, so the group is dissolved
        // in the draft and an Ungroup op with the same index follows the Remove.
        if (groupKey != null && draft.memberKeys(groupKey).size() < 2) {
            ungroupInDraft(groupKey, draft);
            ops.add(new Ungroup(index, groupKey));
        }
        return null;
    }

    private static Code planAdd(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        // Client key rules match duplication: empty or already taken gives NAME_INVALID.
        String clientKey = ShredColumnRef.bareClientKey(change.clientKey());
        if (clientKey.isEmpty() || draft.isClientKeyTaken(clientKey)) {
            return Code.NAME_INVALID;
        }
        String name = trimmed(change.name());
        Code nameRefusal = columnNameRefusal(name, null, draft.columnRefKeyByNameKey);
        if (nameRefusal != null) {
            return nameRefusal;
        }
        // Absent values are treated as an empty list, which non-select types require and select
        // types refuse.
        List<ColumnValue> values = change.values() != null ? change.values() : List.of();
        Code shapeRefusal = addShapeRefusal(change, values);
        if (shapeRefusal != null) {
            return shapeRefusal;
        }
        String headerColor = change.headerColor();
        // Absent pinned and repeatable flags count as false.
        boolean pinned = Boolean.TRUE.equals(change.pinned());
        boolean repeatable = Boolean.TRUE.equals(change.repeatable());
        Code behaviourRefusal = validateBehaviour(pinned, repeatable);
        if (behaviourRefusal != null) {
            return behaviourRefusal;
        }
        // A null width is allowed; only a present width of zero or less is refused.
        Code widthRefusal = validateWidth(change.width());
        if (widthRefusal != null) {
            return widthRefusal;
        }
        Code numberFormatRefusal = validateNumberFormat(change.type(), change.numberFormat(),
                change.numberUnit(), change.numberUnitPosition());
        if (numberFormatRefusal != null) {
            return numberFormatRefusal;
        }
        String refKey = ShredColumnRef.ofClientKey(clientKey);
        // renamable defaults to true unless the change sends false; a new column is always
        // ungrouped and not a duplicate.
        draft.putColumn(refKey, new Picture(name, pinned, repeatable, !Boolean.FALSE.equals(change.renamable()),
                false, null, change.type(), change.formula()));
        // Any non-null formula queues a check in the final formula pass; formulaFieldRefusal
        // already ensured only formula-type columns can carry one.
        if (change.formula() != null) {
            draft.formulaSetByIndex.put(refKey, index);
        }
        ops.add(new Add(index, clientKey, name, change.type(), headerColor != null ? headerColor : "",
                pinned, !Boolean.FALSE.equals(change.renamable()), repeatable, values,
                change.numberFormat(), change.numberUnit(), change.numberUnitPosition(),
                change.width(), change.formula()));
        return null;
    }

    /**
     * Checks run in order of type, header color, formula field, then option values, and the first
     * refusal wins.
     */
    private static Code addShapeRefusal(ShredColumnChange change, List<ColumnValue> values) {
        String type = change.type();
        if (type == null || !ShreddingTemplateColumnRules.COLUMN_TYPES.contains(type)) {
            return Code.INVALID_VALUE;
        }
        String headerColor = change.headerColor();
        // An empty header color counts as absent here and is not validated.
        if (headerColor != null && !headerColor.isEmpty() && !ShreddingTemplateColors.isValidHeaderColor(headerColor)) {
            return Code.INVALID_VALUE;
        }
        Code formulaRefusal = formulaFieldRefusal(type, change.formula());
        return formulaRefusal != null ? formulaRefusal : validateOptionValues(type, values);
    }

    /**
     * For a non-formula type, any formula is refused, even an empty one; for example, type "text"
     * with formula "" gives INVALID_VALUE.
     */
    private static Code formulaFieldRefusal(String type, String formula) {
        if (!"formula".equals(type)) {
            return formula != null ? Code.INVALID_VALUE : null;
        }
        // For the formula type the text must be non-blank and at most 4000 characters; "   " or a
        // null formula gives INVALID_FORMULA.
        return formula != null && !formula.isBlank() && formula.length() <= 4000
                ? null : Code.INVALID_FORMULA;
    }

    private static Code planEdit(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        String refKey = columnRefKeyOf(change.columnRef());
        // The column is looked up as the draft stands now, so an edit can target a column added
        // earlier in the same list.
        Picture column = refKey == null ? null : draft.columns.get(refKey);
        if (column == null) {
            return Code.UNKNOWN_COLUMN;
        }
        ShredColumnPatch patch = change.patch();
        if (patch == null) {
            return Code.INVALID_VALUE;
        }
        // Shape checks come first, so a type change or bad color is refused before any name rules
        // run.
        Code shapeRefusal = editShapeRefusal(refKey, column, patch, draft);
        if (shapeRefusal != null) {
            return shapeRefusal;
        }
        // an unchanged name needs no rename checks, renamable or not
        String effectiveName = patch.name() != null ? trimmed(patch.name()) : column.name();
        if (!effectiveName.equals(column.name())) {
            if (!column.renamable()) {
                return Code.NOT_RENAMABLE;
            }
            Code nameRefusal = columnNameRefusal(effectiveName, refKey, draft.columnRefKeyByNameKey);
            if (nameRefusal != null) {
                return nameRefusal;
            }
        }
        // Values are checked against the column's current type, which is valid because type
        // changes were already refused.
        if (patch.values() != null) {
            Code valuesRefusal = validateOptionValues(column.type(), patch.values());
            if (valuesRefusal != null) {
                return valuesRefusal;
            }
        }
        // Each flag takes the patch value when present and otherwise the column's current one, so
        // the combination check sees the result of the edit.
        boolean effectivePinned = patch.pinned() != null ? patch.pinned() : column.pinned();
        boolean effectiveRepeatable = patch.repeatable() != null ? patch.repeatable() : column.repeatable();
        boolean effectiveRenamable = patch.renamable() != null ? patch.renamable() : column.renamable();
        Code behaviourRefusal = validateBehaviour(effectivePinned, effectiveRepeatable);
        if (behaviourRefusal != null) {
            return behaviourRefusal;
        }
        // A column in a group may not end up pinned, whether the patch pins it or it was already
        // pinned.
        if (effectivePinned && column.groupKey() != null) {
            return Code.INVALID_VALUE;
        }
        // Number format fields are checked only when at least one is in the patch, and always
        // against the column's existing type.
        if (patch.numberFormat() != null || patch.numberUnit() != null || patch.numberUnitPosition() != null) {
            Code numberFormatRefusal = validateNumberFormat(column.type(), patch.numberFormat(),
                    patch.numberUnit(), patch.numberUnitPosition());
            if (numberFormatRefusal != null) {
                return numberFormatRefusal;
            }
        }
        // replaceColumn drops the old name key before storing the edited picture, so a renamed
        // column frees its previous name.
        draft.replaceColumn(refKey, column.edited(effectiveName, effectivePinned,
                effectiveRepeatable, effectiveRenamable,
                patch.formula() != null ? patch.formula() : column.formula()));
        // A formula is queued only when it really changes; sameFormula is false when the column
        // had no formula, so setting a first formula always queues a check.
        if (patch.formula() != null && !sameFormula(patch.formula(), column.formula())) {
            draft.formulaSetByIndex.put(refKey, index);
        }
        // The op is recorded even when the patch changes nothing in the draft, such as a color or
        // width change.
        ops.add(new Edit(index, refKey, patch));
        return null;
    }

    private static Code editShapeRefusal(String refKey, Picture column,
                                         ShredColumnPatch patch, Draft draft) {
        // An empty patched color counts as absent.
        String patchedColor = patch.headerColor();
        if (patchedColor != null && !patchedColor.isEmpty()
                && !ShreddingTemplateColors.isValidHeaderColor(patchedColor)) {
            return Code.INVALID_VALUE;
        }
        // A type change on a column some formula uses is refused as COLUMN_USED_BY_FORMULA, ahead
        // of the general INVALID_VALUE for type changes.
        if (isTypeChange(column.type(), patch.type()) && draft.usedByFormula(Set.of(refKey))) {
            return Code.COLUMN_USED_BY_FORMULA;
        }
        // a type change is refused
        if (isTypeChange(column.type(), patch.type())) {
            return Code.INVALID_VALUE;
        }
        // A patched formula is checked against the column's current type, so a formula on a
        // non-formula column is refused.
        return patch.formula() == null ? null : formulaFieldRefusal(column.type(), patch.formula());
    }

    private static boolean sameFormula(String patched, String current) {
        // Both sides go through canonicalOrAsIs, so formulas that differ only in ways its
        // canonical form removes count as the same; a null current formula is never the same.
        return current != null && ShreddingTemplateFormulas.canonicalOrAsIs(patched)
                .equals(ShreddingTemplateFormulas.canonicalOrAsIs(current));
    }

    private static boolean isTypeChange(String currentType, String patchedType) {
        // A null patched type means the patch leaves the type alone.
        return patchedType != null && !patchedType.equals(currentType);
    }

    private static Code planReorder(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        List<String> order = change.order();
        // A null or empty order is refused, since it could never name every column.
        if (order == null || order.isEmpty()) {
            return Code.INVALID_VALUE;
        }
        // the order names every column exactly once, by current ref key
        List<String> resolvedKeys = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String ref : order) {
            String refKey = columnRefKeyOf(ref);
            // Each entry must parse and name a current draft column; one bad entry refuses the
            // whole reorder.
            if (refKey == null || !draft.columns.containsKey(refKey)) {
                return Code.UNKNOWN_COLUMN;
            }
            // A repeated column gives INVALID_VALUE.
            if (!seen.add(refKey)) {
                return Code.INVALID_VALUE;
            }
            resolvedKeys.add(refKey);
        }
        // With duplicates already ruled out, matching the size proves every column is named; for
        // example, three columns and order [a, b] give INVALID_VALUE.
        if (resolvedKeys.size() != draft.columns.size()) {
            return Code.INVALID_VALUE;
        }
        // The draft's column order is not updated, so later changes in this pass still see the
        // earlier order.
        ops.add(new Reorder(index, resolvedKeys));
        return null;
    }

    private static Code planResize(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        String refKey = columnRefKeyOf(change.columnRef());
        if (refKey == null || !draft.columns.containsKey(refKey)) {
            return Code.UNKNOWN_COLUMN;
        }
        Integer width = change.width();
        // A null, zero or negative width is refused; the draft does not track width, so nothing
        // else changes.
        if (width == null || width <= 0) {
            return Code.INVALID_VALUE;
        }
        ops.add(new Resize(index, refKey, width));
        return null;
    }

    private static Code planRenameGroup(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        // A group ref that does not parse or names no draft group gives UNKNOWN_GROUP.
        String refKey = groupRefKeyOf(change.groupRef());
        GroupPicture group = refKey == null ? null : draft.groups.get(refKey);
        if (group == null) {
            return Code.UNKNOWN_GROUP;
        }
        if (!group.renamable()) {
            return Code.NOT_RENAMABLE;
        }
        String name = trimmed(change.name());
        // Group names are checked for shape and against other group names, but not against core
        // column names.
        Code nameRefusal = groupNameRefusal(name, refKey, draft.groupRefKeyByNameKey);
        if (nameRefusal != null) {
            return nameRefusal;
        }
        if (name.equals(group.name())) {
            return null; // unchanged name: nothing to do
        }
        // Remove then put frees the old group name for later changes in this pass.
        draft.removeGroup(refKey);
        draft.putGroup(refKey, group.renamed(name));
        ops.add(new RenameGroup(index, refKey, name));
        return null;
    }

    private static Code planDuplicateGroup(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        // The source group is named by numeric id; a missing id gives UNKNOWN_GROUP.
        String sourceKey = change.sourceGroupId() == null
                ? null : ShredGroupRef.ofGroup(change.sourceGroupId());
        GroupPicture source = sourceKey == null ? null : draft.groups.get(sourceKey);
        if (source == null) {
            return Code.UNKNOWN_GROUP;
        }
        String clientKey = ShredColumnRef.bareClientKey(change.clientKey());
        if (clientKey.isEmpty() || draft.isClientKeyTaken(clientKey)) {
            return Code.NAME_INVALID;
        }
        // An absent color falls back to the source group's color, and the result must be in
        // COLORS.
        String color = change.color() == null ? source.color() : change.color();
        if (!ShreddingTemplateColors.COLORS.contains(color)) {
            return Code.INVALID_VALUE;
        }
        String name = trimmed(change.name());
        Code nameRefusal = groupNameRefusal(name, null, draft.groupRefKeyByNameKey);
        if (nameRefusal != null) {
            return nameRefusal;
        }
        // one name and one client key per member, matched to the source members in order
        List<ColumnCopy> copies = new ArrayList<>();
        // The requested copies must line up one-to-one with the source's current members;
        // planColumnCopies fills copies only as it accepts each one.
        nameRefusal = planColumnCopies(change.columnsOrEmpty(), draft.memberKeys(sourceKey),
                clientKey, draft, copies);
        if (nameRefusal != null) {
            return nameRefusal;
        }
        // Nothing is written to the draft until every check above has passed, so a refusal leaves
        // no partial group behind.
        String groupKey = ShredGroupRef.ofClientKey(clientKey);
        draft.putGroup(groupKey, source.duplicated(name, color));
        // a copy's formula that named a source member now names that member's copy
        Map<String, String> copyRefs = new HashMap<>();
        // Maps each source member's formula ref to its copy's formula ref; for example, if member
        // b's formula names member a, copy b' gets a formula naming a', while references to
        // columns outside the group stay as they are.
        copies.forEach(copy -> copyRefs.put(formulaRefOf(copy.sourceRefKey()),
                formulaRefOf(ShredColumnRef.ofClientKey(copy.clientKey()))));
        // The map is complete before any copy is written, so every copy's formula is rewritten
        // against all members.
        copies.forEach(copy -> {
            // The member is present because its key came from memberKeys on the current draft.
            Picture member = draft.columns.get(copy.sourceRefKey());
            String copyRefKey = ShredColumnRef.ofClientKey(copy.clientKey());
            draft.putColumn(copyRefKey, member.copiedInto(copy.name(), groupKey,
                    FormulaRefs.rewrite(member.formula(), copyRefs)));
            draft.markCopyForFormulaCheck(copy.sourceRefKey(), copyRefKey, index);
        });
        ops.add(new DuplicateGroup(index, clientKey, change.sourceGroupId(), name, color,
                change.copiesValues(), copies));
        return null;
    }

    private static Code planColumnCopies(List<GroupColumnCopy> requested, List<String> memberKeys,
                                         String groupClientKey, Draft draft, List<ColumnCopy> copies) {
        // The request must list exactly as many copies as the source has members.
        if (requested.size() != memberKeys.size()) {
            return Code.INVALID_VALUE;
        }
        // Seeded with the group's own client key, so no column copy may reuse it, and each copy's
        // key must also differ from the other copies' keys.
        Set<String> clientKeys = new HashSet<>(Set.of(groupClientKey));
        // A working copy of the name index lets each copy's name be checked against existing
        // columns and earlier copies without changing the draft before the whole group passes.
        Map<String, String> nameKeys = new HashMap<>(draft.columnRefKeyByNameKey);
        for (int position = 0; position < requested.size(); position++) {
            GroupColumnCopy copy = requested.get(position);
            // Position matters: members [m1, m2] with requests listing m2 then m1 give
            // INVALID_VALUE.
            if (copy == null
                    || !Objects.equals(memberKeys.get(position), columnRefKeyOf(copy.sourceColumnRef()))) {
                return Code.INVALID_VALUE;
            }
            String clientKey = ShredColumnRef.bareClientKey(copy.clientKey());
            if (clientKey.isEmpty() || draft.isClientKeyTaken(clientKey) || !clientKeys.add(clientKey)) {
                return Code.NAME_INVALID;
            }
            String name = trimmed(copy.name());
            Code nameRefusal = columnNameRefusal(name, null, nameKeys);
            if (nameRefusal != null) {
                return nameRefusal;
            }
            // Registering the accepted name makes a later copy with the same normalised name
            // return NAME_IN_USE.
            nameKeys.put(ShreddingTemplateNames.normaliseName(name), ShredColumnRef.ofClientKey(clientKey));
            copies.add(new ColumnCopy(memberKeys.get(position), clientKey, name));
        }
        return null;
    }

    private static Code planRemoveGroup(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        // Resolution matches the other group planners: unparseable or absent refs give
        // UNKNOWN_GROUP.
        String refKey = groupRefKeyOf(change.groupRef());
        GroupPicture group = refKey == null ? null : draft.groups.get(refKey);
        if (group == null) {
            return Code.UNKNOWN_GROUP;
        }
        // All members are checked together, so the group cannot be removed while any formula
        // refers to one of them.
        if (draft.usedByFormula(Set.copyOf(draft.memberKeys(refKey)))) {
            return Code.COLUMN_USED_BY_FORMULA;
        }
        // removing a group removes its member columns with it
        draft.memberKeys(refKey).forEach(draft::removeColumn);
        draft.removeGroup(refKey);
        ops.add(new RemoveGroup(index, refKey));
        return null;
    }

    private static Code planCreateGroup(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        // The group takes a client key from the same namespace as new columns; empty or taken
        // gives NAME_INVALID.
        String clientKey = ShredColumnRef.bareClientKey(change.clientKey());
        if (clientKey.isEmpty() || draft.isClientKeyTaken(clientKey)) {
            return Code.NAME_INVALID;
        }
        String name = trimmed(change.name());
        Code nameRefusal = groupNameRefusal(name, null, draft.groupRefKeyByNameKey);
        if (nameRefusal != null) {
            return nameRefusal;
        }
        // An absent color becomes an empty string, which is allowed; any other color must be in
        // COLORS.
        String color = change.color() == null ? "" : change.color();
        if (!color.isEmpty() && !ShreddingTemplateColors.COLORS.contains(color)) {
            return Code.INVALID_VALUE;
        }
        // the member refs ride `order`; a group needs at least two members
        List<String> memberRefs = change.order();
        // Fewer than two member refs, or none at all, is refused.
        if (memberRefs == null || memberRefs.size() < 2) {
            return Code.INVALID_VALUE;
        }
        List<String> resolvedMemberKeys = new ArrayList<>();
        for (String ref : memberRefs) {
            String refKey = columnRefKeyOf(ref);
            Picture column = refKey == null ? null : draft.columns.get(refKey);
            if (column == null) {
                return Code.UNKNOWN_COLUMN;
            }
            // One member that is grouped or pinned refuses the whole group.
            if (column.groupKey() != null || column.pinned() || resolvedMemberKeys.contains(refKey)) {
                // every member must be an ungrouped, unpinned column
                return Code.INVALID_VALUE;
            }
            resolvedMemberKeys.add(refKey);
        }
        String groupKey = ShredGroupRef.ofClientKey(clientKey);
        // renamable and repeatable default to false here, unlike renamable on an added column.
        boolean renamable = Boolean.TRUE.equals(change.renamable());
        boolean repeatable = Boolean.TRUE.equals(change.repeatable());
        draft.putGroup(groupKey, new GroupPicture(name, color, repeatable, renamable, false));
        // Removing and re-putting keeps the name index in step, and also moves each member to the
        // end of the draft's column order, which memberKeys and formulaColumns then follow.
        resolvedMemberKeys.forEach(memberKey -> {
            Picture memberColumn = draft.columns.get(memberKey);
            draft.removeColumn(memberKey);
            draft.putColumn(memberKey, memberColumn.assignedToGroup(groupKey));
        });
        ops.add(new CreateGroup(index, clientKey, name, color, renamable, repeatable, resolvedMemberKeys));
        return null;
    }

    private static Code planUngroup(int index, ShredColumnChange change, Draft draft, List<Op> ops) {
        // The group must exist in the draft; its members survive as ungrouped columns.
        String refKey = groupRefKeyOf(change.groupRef());
        GroupPicture group = refKey == null ? null : draft.groups.get(refKey);
        if (group == null) {
            return Code.UNKNOWN_GROUP;
        }
        ungroupInDraft(refKey, draft);
        ops.add(new Ungroup(index, refKey));
        return null;
    }

    /** Move `groupKey`'s members out of the group, then drop the group itself. */
    private static void ungroupInDraft(String groupKey, Draft draft) {
        // Members are re-put with a null group key, which also moves them to the end of the
        // draft's column order.
        draft.memberKeys(groupKey).forEach(memberKey -> {
            Picture column = draft.columns.get(memberKey);
            draft.removeColumn(memberKey);
            draft.putColumn(memberKey, column.ungrouped());
        });
        // The group's name key is dropped with it, so the name is free for later groups in this
        // pass.
        draft.removeGroup(groupKey);
    }

    private static Code columnNameRefusal(String name, String ownRefKey,
                                          Map<String, String> refKeyByNameKey) {
        // Shape is checked first, so an empty or over-long name gives NAME_INVALID before any
        // lookup.
        Code refusal = nameShapeRefusal(name);
        if (refusal != null) {
            return refusal;
        }
        String nameKey = ShreddingTemplateNames.normaliseName(name);
        // A column name matching a core column after normalisation is refused even when no draft
        // column holds it.
        if (CORE_NAME_KEYS.contains(nameKey)) {
            return Code.NAME_INVALID; // a core auto-column already owns this name
        }
        return heldByAnother(nameKey, ownRefKey, refKeyByNameKey) ? Code.NAME_IN_USE : null;
    }

    private static Code groupNameRefusal(String name, String ownRefKey,
                                         Map<String, String> refKeyByNameKey) {
        // Same shape rule as columns, then only the group name index is consulted.
        Code refusal = nameShapeRefusal(name);
        if (refusal != null) {
            return refusal;
        }
        return heldByAnother(ShreddingTemplateNames.normaliseName(name), ownRefKey, refKeyByNameKey)
                ? Code.NAME_IN_USE : null;
    }

    private static Code nameShapeRefusal(String name) {
        // Length is measured after trimming, so 255 characters is the most a name may have.
        return name.isEmpty() || name.length() > 255 ? Code.NAME_INVALID : null;
    }

    private static boolean heldByAnother(String nameKey, String ownRefKey, Map<String, String> refKeyByNameKey) {
        // A null own key means any holder refuses; a holder equal to the own key means the name is
        // the item's own and is allowed.
        String holder = refKeyByNameKey.get(nameKey);
        return holder != null && !holder.equals(ownRefKey);
    }

    /** A column ref key as formulas name it: any `c:` prefix is stripped. */
    static String formulaRefOf(String columnRefKey) {
        // Keys without that prefix come back unchanged, so the formula checker and the
        // copy-rewrite map use one form for every column.
        return columnRefKey.startsWith("c:")
                ? columnRefKey.substring("c:".length()) : columnRefKey;
    }

    /** The key a column ref names, or {@code null} when it does not parse as a column ref. */
    private static String columnRefKeyOf(String columnRef) {
        // A ref that does not parse becomes null, which every caller treats as an unknown column.
        return ShredColumnRef.parse(columnRef).map(ShredColumnRef::key).orElse(null);
    }

    private static String groupRefKeyOf(String groupRef) {
        // Same as the column form: a ref that does not parse becomes null, read by callers as an
        // unknown group.
        return ShredGroupRef.parse(groupRef).map(ShredGroupRef::key).orElse(null);
    }

    private static Code validateBehaviour(boolean pinned, boolean repeatable) {
        // A column may not be both pinned and repeatable.
        return pinned && repeatable ? Code.INVALID_VALUE : null;
    }

    private static Code validateWidth(Integer width) {
        // Null means no width was given and is allowed.
        return width != null && width <= 0 ? Code.INVALID_VALUE : null;
    }

    private static Code validateNumberFormat(String type, String format, String unit, String position) {
        // For types outside NUMBER_FORMAT_TYPES, all three fields must be absent; any one present
        // gives INVALID_VALUE.
        if (!ShreddingTemplateColumnRules.NUMBER_FORMAT_TYPES.contains(type)) {
            return format == null && unit == null && position == null ? null : Code.INVALID_VALUE;
        }
        // A null format passes this step and then counts as not custom below.
        if (format != null && !ShreddingTemplateColumnRules.NUMBER_FORMATS.contains(format)) {
            return Code.INVALID_VALUE;
        }
        // Only the custom format may carry a unit or position; for example, a listed non-custom
        // format with a unit gives INVALID_VALUE.
        if (!"custom".equals(format)) {
            return unit == null && position == null ? null : Code.INVALID_VALUE;
        }
        // For custom, the unit must pass isValidNumberUnit, which decides whether a null unit is
        // acceptable.
        if (!ShreddingTemplateColumnRules.isValidNumberUnit(unit)) {
            return Code.INVALID_VALUE;
        }
        // A null position is allowed with custom; a present one must be in UNIT_POSITIONS.
        return position != null && !ShreddingTemplateColumnRules.UNIT_POSITIONS.contains(position)
                ? Code.INVALID_VALUE : null;
    }

    /** Option values are required for select types and refused for all others. */
    private static Code validateOptionValues(String type, List<ColumnValue> values) {
        // For non-select types, a null or empty list passes and any option refuses.
        if (!ShreddingTemplateColumnRules.SELECT_TYPES.contains(type)) {
            return values == null || values.isEmpty() ? null : Code.INVALID_VALUE;
        }
        if (values == null || values.isEmpty()) {
            return Code.INVALID_VALUE; // a select column with no options is unusable
        }
        Set<String> seen = new HashSet<>();
        for (ColumnValue v : values) {
            // Each option needs a non-blank value of at most 255 characters.
            if (v == null || v.value() == null || v.value().isBlank() || v.value().length() > 255) {
                return Code.INVALID_VALUE;
            }
            // Every option's color must pass isValidValueColor.
            if (!ShreddingTemplateColors.isValidValueColor(v.color())) {
                return Code.INVALID_VALUE;
            }
            // option values must be unique by normalised name
            if (!seen.add(ShreddingTemplateNames.normaliseName(v.value()))) {
                return Code.INVALID_VALUE;
            }
        }
        return null;
    }

    private static String trimmed(String value) {
        // Null becomes an empty string, so a missing name reaches the shape check and is refused
        // as NAME_INVALID instead of throwing.
        return value == null ? "" : value.trim();
    }
}
