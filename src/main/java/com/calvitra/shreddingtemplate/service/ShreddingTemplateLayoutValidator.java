/*
 * Checks a layout submitted for saving against the stored template, throwing
 * ShreddingTemplateValidationException at the first rule it breaks. validate checks the groups
 * first, since their keys are what columns may reference. It then checks each column, the minimum
 * size of each group, the columns dropped from the stored template and finally every formula
 * against the new columns. Almost every rule goes through require, which raises INVALID_LAYOUT
 * with a details text naming the failed rule. Only a dropped column still used by a formula
 * (FORMULA_COLUMN_IN_USE) and an invalid formula (INVALID_FORMULA) use other codes.
 */
package com.calvitra.shreddingtemplate.service;

import com.calvitra.shreddingtemplate.dto.ShreddingTemplateLayout;
import com.calvitra.shreddingtemplate.dto.ShreddingTemplateResponse;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateErrorCode;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateValidationException;
import com.calvitra.shreddingtemplate.util.ShreddingTemplateColors;
import com.calvitra.shreddingtemplate.util.ShreddingTemplateColumnRules;
import com.calvitra.shreddingtemplate.util.ShreddingTemplateFormulas;
import com.calvitra.shreddingtemplate.util.ShreddingTemplateNames;
import com.calvitra.shredformula.check.FormulaCheckOutcome;
import com.calvitra.shredformula.check.FormulaChecker;
import com.calvitra.shredformula.check.FormulaDeleteMessage;
import com.calvitra.shredformula.graph.FormulaDependencyGraph;
import com.calvitra.shredformula.model.FormulaColumn;
import com.calvitra.shredformula.model.FormulaColumnType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Validates a shredding-template layout submitted for saving against the
 * template as it is currently stored.
 *
 * <p>
 * Every rule is enforced here, since the layout may come from any client.
 * A saved column keeps its type, and a column still used by a formula cannot
 * be removed.
 */
final class ShreddingTemplateLayoutValidator {

    /** The colours a group may use. */
    static final Set<String> COLORS = ShreddingTemplateColors.COLORS;

    /** The column types a layout may declare. */
    static final Set<String> COLUMN_TYPES = ShreddingTemplateColumnRules.COLUMN_TYPES;

    /** Longest name a group, column or value may have. */
    static final int MAX_NAME_LENGTH = 255;

    /** Longest number unit a column may carry. */
    static final int MAX_NUMBER_UNIT_LENGTH = 32;

    /** Column types that carry a list of values. */
    static final Set<String> SELECT_TYPES = ShreddingTemplateColumnRules.SELECT_TYPES;

    /** The number formats a column may use. */
    static final Set<String> NUMBER_FORMATS = ShreddingTemplateColumnRules.NUMBER_FORMATS;

    /** The only sides a number unit may be placed on. */
    static final Set<String> UNIT_POSITIONS = ShreddingTemplateColumnRules.UNIT_POSITIONS;

    /** The software's own column names, which no column of the layout may reuse. */
    static final Set<String> CORE_COLUMN_NAMES = ShreddingTemplateNames.CORE_COLUMN_NAMES;

    /** Fewest columns a group may hold. */
    static final int MIN_GROUP_MEMBERS = 2;

    /**
     * The only column type whose content requires a formula string.
     */
    private static final String FORMULA_TYPE = "formula";

    /**
     * Column types that may carry a number format.
     */
    private static final java.util.Set<String> NUMBER_FORMAT_TYPES = ShreddingTemplateColumnRules.NUMBER_FORMAT_TYPES;

    /**
     * The one number format that may carry a unit.
     */
    private static final String CUSTOM_FORMAT = "custom";

    /**
     * Header colour meaning the column takes its group's colour.
     */
    private static final String INHERIT_GROUP_COLOR = "";

    private ShreddingTemplateLayoutValidator() {}

    /**
     * Checks that the saved layout describes one coherent template.
     *
     * <p>
     * Groups and columns that carry an id must belong to the existing
     * template; those without one are new.
     *
     * @param layout   the layout handed to the save operation
     * @param existing the template as it stands before the save
     * @throws ShreddingTemplateValidationException when the layout cannot be
     *                                              stored
     */
    static void validate(ShreddingTemplateLayout layout, ShreddingTemplateResponse existing)
            throws ShreddingTemplateValidationException {
        // The two lists are checked before anything iterates them. existing must not be null,
        // because its lists are read directly.
        require(layout.getGroups() != null, "missing groups");
        require(layout.getColumns() != null, "missing columns");

        Set<String> groupKeys = validateGroups(layout.getGroups(), existing.getGroups());
        validateColumns(layout.getColumns(), existing.getColumns(), groupKeys);
        // Runs after the column checks, so every group key it counts is already known to name a
        // declared group.
        validateGroupSizes(layout.getColumns(), groupKeys);
        // Runs before the formula check, so a removal that a formula still depends on is reported
        // with FORMULA_COLUMN_IN_USE before any formula is checked.
        validateRemovedColumns(layout.getColumns(), existing.getColumns());
        validateFormulas(layout.getColumns());

        // The widths may be omitted, but when given they must be above zero: 0 or -5 is refused,
        // while null passes.
        requirePositiveOrNull(layout.getPageWidth(), "pageWidth");
        requirePositiveOrNull(layout.getParaWidth(), "paraWidth");
        requirePositiveOrNull(layout.getContentWidth(), "contentWidth");
    }

    /**
     * Checks the groups and returns their keys. Each group needs a unique key,
     * an id of this template if it has one, a name and a palette colour.
     */
    private static Set<String> validateGroups(List<ShreddingTemplateLayout.Group> groups,
            List<ShreddingTemplateResponse.Group> existing) throws ShreddingTemplateValidationException {
        // Ids of the stored groups; a submitted group id outside this set is refused as not part
        // of this template.
        Set<Integer> existingIds = existing.stream().map(ShreddingTemplateResponse.Group::getId)
                .collect(Collectors.toSet());
        Set<String> keys = new HashSet<>();
        Set<Integer> seenIds = new HashSet<>();
        for (ShreddingTemplateLayout.Group group : groups) {
            require(group != null, "missing group");
            // Set.add returns false for a key seen before, so a repeated key fails here just as a
            // null key does. For example, two groups keyed "g1" fail on the second one.
            require(group.getKey() != null && keys.add(group.getKey()), "group key " + group.getKey());
            requireOwnId(group.getId(), existingIds, "group");
            // requireOwnId only proves the id is stored; this check catches the same stored group
            // submitted twice.
            require(group.getId() == null || seenIds.add(group.getId()), "duplicate group " + group.getId());
            requireName(group.getName(), "group");
            // A null colour fails through isOneOf without reaching the set lookup.
            require(isOneOf(COLORS, group.getColor()), "group color " + group.getColor());
        }
        // These keys are the only values a column's groupKey may take.
        return keys;
    }

    /**
     * Checks the columns. A column with an id must belong to this template,
     * appear once and keep its stored type; column names must be unique and
     * must not reuse a core column name.
     */
    private static void validateColumns(List<ShreddingTemplateLayout.Column> columns,
            List<ShreddingTemplateResponse.Column> existing, Set<String> groupKeys)
            throws ShreddingTemplateValidationException {
        // Maps each stored column id to its type, with a null type stored as an empty string, so
        // the type comparison below never calls equals on null.
        Map<Integer, String> existingTypes = existing.stream()
                .collect(Collectors.toMap(ShreddingTemplateResponse.Column::getId,
                        column -> Objects.requireNonNullElse(column.getType(), "")));
        Set<Integer> seenIds = new HashSet<>();
        // Seeded with the normalised core column names, so a column whose normalised name matches
        // one of them fails as a duplicate, just as two layout columns sharing a name do.
        Set<String> seenNames = CORE_COLUMN_NAMES.stream().map(ShreddingTemplateNames::normaliseName)
                .collect(Collectors.toCollection(HashSet::new));

        for (ShreddingTemplateLayout.Column column : columns) {
            require(column != null, "missing column");
            requireOwnId(column.getId(), existingTypes.keySet(), "column");
            require(column.getId() == null || seenIds.add(column.getId()), "duplicate column " + column.getId());
            // existingTypes.get returns null only for an id outside the stored columns, and
            // requireOwnId above has already refused those, so that check must stay first. A saved
            // column sent with a type other than its stored one fails here.
            require(column.getId() == null || existingTypes.get(column.getId()).equals(column.getType()),
                    "type of saved column " + column.getId() + " cannot change");
            // A null group key leaves the column ungrouped; any other key must be one that the
            // groups declared.
            require(column.getGroupKey() == null || groupKeys.contains(column.getGroupKey()),
                    "column group " + column.getGroupKey());
            requireName(column.getName(), "column");
            require(seenNames.add(ShreddingTemplateNames.normaliseName(column.getName())),
                    "duplicate column name " + column.getName());
            // For a saved column, a type that differs from the stored one has already been
            // reported as a type change before this check runs.
            require(isOneOf(COLUMN_TYPES, column.getType()), "column type " + column.getType());
            validateHeaderColor(Objects.requireNonNullElse(column.getHeaderColor(), ""));
            requirePositiveOrNull(column.getWidth(), "column width");
            validateNumberFormat(column);
            validateFormulaField(column);
            validateValues(column);
            validateBehaviour(column);
        }
    }

    /**
     * Checks a column's behaviour: a pinned column can be neither repeatable
     * nor grouped.
     */
    private static void validateBehaviour(ShreddingTemplateLayout.Column column)
            throws ShreddingTemplateValidationException {
        if (!column.isPinned()) {
            return;
        }
        require(!column.isRepeatable(), "pinned column " + column.getName() + " cannot be repeatable");
        require(column.getGroupKey() == null, "grouped column " + column.getName() + " cannot be pinned");
    }

    /**
     * Checks that every group the layout declares holds at least
     * {@link #MIN_GROUP_MEMBERS} columns.
     *
     * @param columns   the columns as the layout places them
     * @param groupKeys the groups the layout itself declares
     */
    private static void validateGroupSizes(List<ShreddingTemplateLayout.Column> columns, Set<String> groupKeys)
            throws ShreddingTemplateValidationException {
        // Counts columns per non-null group key; ungrouped columns are left out.
        Map<String, Long> members = columns.stream().map(ShreddingTemplateLayout.Column::getGroupKey)
                .filter(Objects::nonNull).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        for (String groupKey : groupKeys) {
            // A declared group with no columns is absent from the map and counts as 0. With a
            // minimum of 2, both an empty group and a group of one column fail.
            require(members.getOrDefault(groupKey, 0L) >= MIN_GROUP_MEMBERS,
                    "group " + groupKey + " needs at least " + MIN_GROUP_MEMBERS + " columns");
        }
    }

    /**
     * Checks a column's header colour; a missing colour is passed in as an
     * empty string.
     */
    private static void validateHeaderColor(String headerColor) throws ShreddingTemplateValidationException {
        require(ShreddingTemplateColors.isValidHeaderColor(headerColor), "header color " + headerColor);
    }

    private static boolean isOneOf(java.util.Set<String> allowed, String value) {
        // Checks for null first, so a missing value fails without null being passed to the set's
        // contains.
        return value != null && allowed.contains(value);
    }

    /**
     * Checks a column's number format and unit.
     *
     * <p>
     * Only the number format types may carry a format, and only the custom
     * format may carry a unit and its position.
     */
    private static void validateNumberFormat(ShreddingTemplateLayout.Column column)
            throws ShreddingTemplateValidationException {
        String format = column.getNumberFormat();
        String unit = column.getNumberUnit();
        String position = column.getNumberUnitPosition();
        if (!NUMBER_FORMAT_TYPES.contains(column.getType())) {
            require(format == null && unit == null && position == null,
                    "number format on a " + column.getType() + " column");
            return;
        }
        require(format == null || NUMBER_FORMATS.contains(format), "number format " + format);
        // A null format also takes this branch, so a unit or position without any format is
        // refused. Only the custom format reaches the unit checks below.
        if (!CUSTOM_FORMAT.equals(format)) {
            require(unit == null && position == null, "number unit without a custom format");
            return;
        }
        require(ShreddingTemplateColumnRules.isValidNumberUnit(unit), "number unit " + unit);
        // Position may stay null even with a custom format; for example, format "custom" with a
        // valid unit and no position passes.
        require(position == null || UNIT_POSITIONS.contains(position), "number unit position " + position);
    }

    /**
     * Checks that a formula column has a non-blank formula of bounded length
     * and that no other column carries one.
     */
    private static void validateFormulaField(ShreddingTemplateLayout.Column column)
            throws ShreddingTemplateValidationException {
        String formula = column.getFormula();
        // Every non-formula column must send formula as null; even an empty string is refused.
        if (!FORMULA_TYPE.equals(column.getType())) {
            require(formula == null, "formula on a " + column.getType() + " column");
            return;
        }
        require(formula != null && !formula.isBlank(), "blank formula on column " + column.getName());
        // Formulas are capped at 4000 characters, whereas names are checked against
        // MAX_NAME_LENGTH.
        requireMaxLength(formula, 4000,
                "formula of column " + column.getName());
    }

    /**
     * Refuses the save if an existing column left out of the layout is still
     * used by a formula.
     */
    private static void validateRemovedColumns(List<ShreddingTemplateLayout.Column> columns,
            List<ShreddingTemplateResponse.Column> existing) throws ShreddingTemplateValidationException {
        // Starts from the submitted columns as FormulaColumns, copied into a mutable list so that
        // removed columns can be appended.
        List<FormulaColumn> withRemoved = new ArrayList<>(ShreddingTemplateFormulas.toFormulaColumns(columns));
        // A stored column counts as kept when its id, as a string, equals the ref of some
        // submitted column. For example, stored id 9 is kept only if a submitted column has ref
        // "9".
        Set<String> kept = withRemoved.stream().map(FormulaColumn::ref).collect(Collectors.toSet());
        Set<String> removed = new HashSet<>();
        for (ShreddingTemplateResponse.Column column : existing) {
            String ref = String.valueOf(column.getId());
            if (kept.contains(ref)) {
                continue;
            }
            removed.add(ref);
            // The removed column is added back with its stored name, type and formula, so the
            // deletion check sees it alongside the remaining columns and any formulas that point
            // at it.
            withRemoved.add(new FormulaColumn(ref, column.getName(),
                    FormulaColumnType.fromColumnType(column.getType()), column.getFormula()));
        }
        // Nothing was dropped, so no formula can have lost a column.
        if (removed.isEmpty()) {
            return;
        }
        // An empty result lets the save go on. A message means some remaining formula still uses a
        // removed column, and that message becomes the exception details.
        java.util.Optional<String> blocked = FormulaDeleteMessage.forDeletion(withRemoved, removed);
        if (blocked.isPresent()) {
            throw new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.FORMULA_COLUMN_IN_USE,
                    blocked.get());
        }
    }

    /**
     * Checks every formula of the submitted layout against the layout's
     * columns and their dependency graph. Column refs must be unique.
     */
    private static void validateFormulas(List<ShreddingTemplateLayout.Column> columns)
            throws ShreddingTemplateValidationException {
        List<FormulaColumn> formulaColumns = ShreddingTemplateFormulas.toFormulaColumns(columns);
        Set<String> seenRefs = new HashSet<>();
        for (FormulaColumn column : formulaColumns) {
            // Refs are checked for uniqueness before the dependency graph is built from them, so
            // the graph never sees two columns under one ref.
            require(seenRefs.add(column.ref()), "duplicate column key " + column.ref());
        }
        // A single graph over all columns is built once and shared by every formula check.
        FormulaDependencyGraph graph = FormulaDependencyGraph.of(formulaColumns);
        for (FormulaColumn column : formulaColumns) {
            if (!column.isFormula()) {
                continue;
            }
            // Each formula is checked with its own ref, the full column list and the shared graph;
            // non-formula columns were skipped above.
            FormulaCheckOutcome outcome = FormulaChecker.check(column.formula(), column.ref(), formulaColumns, graph);
            if (!outcome.isValid()) {
                // The first failing formula stops the check, with details such as "Total: "
                // followed by the fault message.
                throw new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.INVALID_FORMULA,
                        column.name() + ": " + outcome.fault().message());
            }
        }
    }

    /** Checks the select values a column carries - which depends on its type. */
    private static void validateValues(ShreddingTemplateLayout.Column column)
            throws ShreddingTemplateValidationException {
        List<ShreddingTemplateLayout.Value> values = column.getValues();
        // Every column must send a values list; null is refused for all types.
        require(values != null, "missing values for column " + column.getName());
        // Non-select columns must send an empty list, while select columns need at least one
        // value.
        if (!SELECT_TYPES.contains(column.getType())) {
            require(values.isEmpty(), "values on a " + column.getType() + " column");
            return;
        }
        require(!values.isEmpty(), "no values on column " + column.getName());
        Set<String> seenValues = new HashSet<>();
        for (ShreddingTemplateLayout.Value value : values) {
            require(value != null, "missing value for column " + column.getName());
            requireName(value.getValue(), "value");
            require(ShreddingTemplateColors.isValidValueColor(value.getColor()), "value color " + value.getColor());
            // Values are compared after normaliseName, so two entries that normalise to the same
            // text fail as duplicates.
            require(seenValues.add(ShreddingTemplateNames.normaliseName(value.getValue())),
                    "duplicate value " + value.getValue());
        }
    }

    /** Rejects an identity that does not belong to this template. */
    private static void requireOwnId(Integer id, Set<Integer> existingIds, String what)
            throws ShreddingTemplateValidationException {
        // A null id marks a new group or column and always passes.
        require(id == null || existingIds.contains(id), what + " " + id + " is not part of this template");
    }

    /** Checks that a name is neither blank nor too long. */
    private static void requireName(String name, String what) throws ShreddingTemplateValidationException {
        require(name != null && !name.isBlank(), "blank " + what + " name");
        // Length is checked only after the blank check, so a 256-character name fails with the
        // "longer than 255 characters" details.
        requireMaxLength(name, MAX_NAME_LENGTH, what + " name");
    }

    /**
     * Checks that a string is not too long, without refusing absent text.
     */
    private static void requireMaxLength(String text, int maxLength, String what)
            throws ShreddingTemplateValidationException {
        // Null passes here. Callers that need the text present check for null first, as
        // requireName and validateFormulaField do.
        require(text == null || text.length() <= maxLength, what + " longer than " + maxLength + " characters");
    }

    private static void requirePositiveOrNull(Integer width, String what) throws ShreddingTemplateValidationException {
        require(width == null || width > 0, what + " " + width);
    }

    private static void require(boolean condition, String details) throws ShreddingTemplateValidationException {
        if (!condition) {
            // Every rule failure shares the INVALID_LAYOUT code, so only the details text tells
            // the rules apart.
            throw new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.INVALID_LAYOUT, details);
        }
    }
}
