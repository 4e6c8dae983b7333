/*
 * Persists the per-report copy of a shredding template: one template row, its groups, its columns
 * and each dropdown column's option values, all keyed by the report id. insertCopy seeds a report
 * from an assembled template in a fixed order. Groups go in first so columns can point at the new
 * group ids, then columns and their options, and last the formulas are rewritten from source
 * column ids to copy ids. The other public methods make single edits on a report's copy.
 * findByReportId reads the template back, loading groups, columns and options with one query each.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_COLUMN;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_COLUMN_VALUE;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_GROUP;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_TEMPLATE;
import static com.calvitra.documentstore.db.Tables.SHREDDING_TEMPLATES;

import com.calvitra.documentstore.db.tables.records.ShreddingReportColumnRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingReportGroupRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingReportTemplateRecord;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.dto.shredding.ShredColumnChange;
import com.calvitra.shreddingtemplate.dto.ShreddingTemplateResponse;
import com.calvitra.shreddingtemplate.util.ShreddingTemplateNames;
import com.calvitra.shredformula.refs.FormulaRefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Query;
import org.springframework.stereotype.Repository;

/**
 * Every statement runs through the injected DSLContext. Nothing in this class opens a transaction,
 * so multi-statement methods such as insertCopy, deleteGroupWithColumns and mergeColumnValues are
 * atomic only when the caller runs them inside one.
 */
@Repository
@RequiredArgsConstructor
public class ShredReportTemplateRepository {

    private final DSLContext dslContext;

    /** Result of copying a source template: source PK → copy PK id maps. */
    public record CopyIds(
            Map<Integer, Integer> columnIds,
            Map<Integer, Integer> groupIds,
            Map<Integer, Integer> valueIds) {}

    /** Result of duplicating a column: the copy's PK plus option source-PK → copy-PK map. */
    public record DuplicatedColumn(int columnId, Map<Integer, Integer> optionIdBySourceOptionId) {}

    /**
     * Builds the report-scoped model from the template response and deep-copies it. The returned
     * id maps are dropped, so callers that need the source-to-copy mapping should call insertCopy
     * directly.
     */
    public void insertSnapshot(int reportId, ShreddingTemplateResponse template) {
        insertCopy(reportId, ShredReportTemplate.copyOf(template, reportId));
    }

    /**
     * Deep-copies an assembled template into a report template under {@code reportId}. Source ids
     * are remapped onto fresh report-owned copy ids and formulas are rewritten to the copy ids.
     * The copy inserts carry {@code source_*_id} provenance only when the source has a
     * source-template id ({@code templateId != null}); otherwise the provenance columns stay null.
     */
    public CopyIds insertCopy(int reportId, ShredReportTemplate context) {
        // A template id is the signal that the source ids refer to stored template rows. Only then
        // are they written into the source_group_id and source_column_id provenance columns.
        boolean fromPersisted = context.getTemplateId() != null;
        // The template row is written first; its IS_TEMPLATE_EDITED flag is not set here.
        insertTemplate(reportId, context);

        // Groups must exist before any column, because each column's group reference is translated
        // through this source-to-copy map.
        Map<Integer, Integer> groupIds = insertGroups(reportId, context.getGroups(), fromPersisted);
        Map<Integer, Integer> columnIds = new HashMap<>();
        Map<Integer, Integer> valueIds = new HashMap<>();
        for (ShredReportTemplate.Column column : context.getColumns()) {
            // Example: a column in source group 7, where insertGroups mapped 7 to 103, is stored
            // with GROUP_ID 103. An ungrouped column, or one whose group id is missing from the
            // map, gets a null group.
            Integer groupId = column.getGroupId() == null ? null : groupIds.get(column.getGroupId());
            // The column is inserted with its formula still referring to source column ids;
            // remapFormulas overwrites it once every copy id is known.
            int columnId = insertColumn(reportId, column, groupId, fromPersisted);
            columnIds.put(column.getId(), columnId);
            // Each column's option map is merged into one report-wide map keyed by source option
            // id.
            valueIds.putAll(insertColumnValues(columnId, column.getValues()));
        }
        // This must run after the loop. A formula may reference a column that appears later in the
        // list, and that column's copy id exists only after it has been inserted.
        remapFormulas(reportId, context.getColumns(), columnIds);
        return new CopyIds(columnIds, groupIds, valueIds);
    }

    /**
     * Only columns with a formula are rewritten. The others keep whatever insertColumn wrote.
     */
    private void remapFormulas(
            int reportId, List<ShredReportTemplate.Column> columns, Map<Integer, Integer> columnIds) {
        Map<String, String> refMap = new HashMap<>();
        // FormulaRefs.rewrite works on strings, so both sides of the id map are stringified.
        // Example: a source column 5 copied as 42 gives the entry "5" to "42".
        columnIds.forEach((sourceId, copyId) -> refMap.put(String.valueOf(sourceId), String.valueOf(copyId)));
        for (ShredReportTemplate.Column column : columns) {
            if (column.getFormula() == null) {
                continue;
            }
            // The copy id is looked up by the source id. It is always present, because insertCopy
            // puts every column it inserts into columnIds before this runs.
            updateFormula(reportId, columnIds.get(column.getId()), FormulaRefs.rewrite(column.getFormula(), refMap));
        }
    }

    /**
     * Also used directly to change a formula later. The report id filter means a column id from
     * another report updates nothing and returns 0.
     */
    public int updateFormula(int reportId, int columnId, String formula) {
        return dslContext.update(SHREDDING_REPORT_COLUMN)
                .set(SHREDDING_REPORT_COLUMN.FORMULA_EXPR, formula)
                .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
                .and(SHREDDING_REPORT_COLUMN.ID.eq(columnId))
                .execute();
    }

    /**
     * Returns the number of rows changed: 0 when the column does not belong to this report,
     * otherwise 1.
     */
    public int renameColumn(int reportId, int columnId, String name) {
        return dslContext.update(SHREDDING_REPORT_COLUMN)
                .set(SHREDDING_REPORT_COLUMN.NAME, name)
                .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
                .and(SHREDDING_REPORT_COLUMN.ID.eq(columnId))
                .execute();
    }

    /**
     * Inserts a report-local copy of {@code source} in the source's group, recorded as a duplicate
     * of the source's root column. {@code headerColor} overrides the copied color when provided.
     */
    public DuplicatedColumn duplicateColumn(
            int reportId,
            ShredReportTemplate.Column source,
            String name,
            String headerColor) {
        // Chain duplicates of duplicates back to one logical column.
        int rootId = source.getDuplicatedFromId() == null ? source.getId() : source.getDuplicatedFromId();
        // Example: duplicating column 20, itself a duplicate of 12, records 12 as the root, so
        // every copy in the chain points at the same original. The copy goes into the source's own
        // group.
        return insertColumnCopy(
                reportId, source, name, copyHeaderColor(source, headerColor), source.getGroupId(), rootId);
    }

    /**
     * Inserts a copy of {@code source} into {@code groupId}, not recorded as a duplicate of it.
     */
    public DuplicatedColumn copyColumnIntoGroup(
            int reportId, ShredReportTemplate.Column source, String name, int groupId) {
        // A null duplicated-from id keeps the copy independent of its source. The header colour
        // falls back to the source's own colour or the empty string.
        return insertColumnCopy(reportId, source, name, copyHeaderColor(source, null), groupId, null);
    }

    /**
     * Shared insert for both copy paths. It copies layout, number formatting, flags and the
     * formula verbatim, without remapping formula references, and the copy is never pinned.
     */
    private DuplicatedColumn insertColumnCopy(
            int reportId,
            ShredReportTemplate.Column source,
            String name,
            String headerColor,
            Integer groupId,
            Integer duplicatedFromId) {
        // SOURCE_COLUMN_ID is read from the stored source row rather than set to the source's id.
        // The copy therefore inherits the source's template provenance, which is null for a column
        // that had none.
        int columnId = dslContext.insertInto(SHREDDING_REPORT_COLUMN)
                .set(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID, reportId)
                .set(SHREDDING_REPORT_COLUMN.GROUP_ID, groupId)
                .set(SHREDDING_REPORT_COLUMN.SOURCE_COLUMN_ID, sourceColumnIdOf(reportId, source.getId()))
                .set(SHREDDING_REPORT_COLUMN.DUPLICATED_FROM_ID, duplicatedFromId)
                .set(SHREDDING_REPORT_COLUMN.NAME, name)
                .set(SHREDDING_REPORT_COLUMN.COLUMN_TYPE, source.getType())
                .set(SHREDDING_REPORT_COLUMN.HEADER_COLOR, headerColor)
                .set(SHREDDING_REPORT_COLUMN.POSITION, source.getPosition())
                .set(SHREDDING_REPORT_COLUMN.WIDTH, source.getWidth())
                .set(SHREDDING_REPORT_COLUMN.NUMBER_FORMAT, source.getNumberFormat())
                .set(SHREDDING_REPORT_COLUMN.NUMBER_UNIT, source.getNumberUnit())
                .set(SHREDDING_REPORT_COLUMN.NUMBER_UNIT_POSITION, source.getNumberUnitPosition())
                .set(SHREDDING_REPORT_COLUMN.PINNED, false)
                .set(SHREDDING_REPORT_COLUMN.REPEATABLE, source.isRepeatable())
                .set(SHREDDING_REPORT_COLUMN.RENAMABLE, source.isRenamable())
                .set(SHREDDING_REPORT_COLUMN.FORMULA_EXPR, source.getFormula())
                .returning(SHREDDING_REPORT_COLUMN.ID)
                .fetchOne()
                .get(SHREDDING_REPORT_COLUMN.ID);
        // The source's options are copied under the new column, and the map from old option id to
        // new option id is returned alongside the new column id.
        return new DuplicatedColumn(columnId, insertColumnValues(columnId, source.getValues()));
    }

    /**
     * Returns 0 when the group id does not belong to this report.
     */
    public int renameGroup(int reportId, int groupId, String name) {
        return dslContext.update(SHREDDING_REPORT_GROUP)
                .set(SHREDDING_REPORT_GROUP.NAME, name)
                .where(SHREDDING_REPORT_GROUP.SHREDDING_REPORT_ID.eq(reportId))
                .and(SHREDDING_REPORT_GROUP.ID.eq(groupId))
                .execute();
    }

    /**
     * Only the group row is copied; no columns are inserted into the new group here. The root-id
     * rule matches duplicateColumn, so a duplicate of a duplicate points at the original group.
     */
    public int duplicateGroup(int reportId, ShredReportTemplate.Group source, String name, String color) {
        int rootId = source.getDuplicatedFromId() == null ? source.getId() : source.getDuplicatedFromId();
        // Like columns, the copy inherits the source group's template provenance through a lookup,
        // not the source's own id. It takes the same position as the source.
        return dslContext.insertInto(SHREDDING_REPORT_GROUP)
                .set(SHREDDING_REPORT_GROUP.SHREDDING_REPORT_ID, reportId)
                .set(SHREDDING_REPORT_GROUP.SOURCE_GROUP_ID, sourceGroupIdOf(reportId, source.getId()))
                .set(SHREDDING_REPORT_GROUP.DUPLICATED_FROM_ID, rootId)
                .set(SHREDDING_REPORT_GROUP.NAME, name)
                .set(SHREDDING_REPORT_GROUP.COLOR, color)
                .set(SHREDDING_REPORT_GROUP.POSITION, source.getPosition())
                .set(SHREDDING_REPORT_GROUP.REPEATABLE, source.isRepeatable())
                .set(SHREDDING_REPORT_GROUP.RENAMABLE, source.isRenamable())
                .returning(SHREDDING_REPORT_GROUP.ID)
                .fetchOne()
                .get(SHREDDING_REPORT_GROUP.ID);
    }

    /**
     * The group's columns are deleted first, then the group. The returned count covers only the
     * group rows removed, 0 or 1, not the columns.
     */
    public int deleteGroupWithColumns(int reportId, int groupId) {
        dslContext.deleteFrom(SHREDDING_REPORT_COLUMN)
                .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
                .and(SHREDDING_REPORT_COLUMN.GROUP_ID.eq(groupId))
                .execute();
        return dslContext.deleteFrom(SHREDDING_REPORT_GROUP)
                .where(SHREDDING_REPORT_GROUP.SHREDDING_REPORT_ID.eq(reportId))
                .and(SHREDDING_REPORT_GROUP.ID.eq(groupId))
                .execute();
    }

    /**
     * New groups always start at position 0 and carry no provenance or duplicated-from link.
     * Returns the generated group id.
     */
    public int addGroup(int reportId, String name, String color, boolean renamable, boolean repeatable) {
        return dslContext.insertInto(SHREDDING_REPORT_GROUP)
                .set(SHREDDING_REPORT_GROUP.SHREDDING_REPORT_ID, reportId)
                .set(SHREDDING_REPORT_GROUP.NAME, name)
                .set(SHREDDING_REPORT_GROUP.COLOR, color)
                .set(SHREDDING_REPORT_GROUP.POSITION, 0)
                .set(SHREDDING_REPORT_GROUP.RENAMABLE, renamable)
                .set(SHREDDING_REPORT_GROUP.REPEATABLE, repeatable)
                .returning(SHREDDING_REPORT_GROUP.ID)
                .fetchOne()
                .get(SHREDDING_REPORT_GROUP.ID);
    }

    /**
     * An empty list returns before querying, so no UPDATE is sent with an empty IN list. A null
     * group id moves the listed columns out of any group, and ids not in this report are left
     * alone.
     */
    public void setColumnsGroupId(int reportId, List<Integer> columnIds, Integer groupId) {
        if (columnIds.isEmpty()) {
            return;
        }
        dslContext.update(SHREDDING_REPORT_COLUMN)
                .set(SHREDDING_REPORT_COLUMN.GROUP_ID, groupId)
                .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
                .and(SHREDDING_REPORT_COLUMN.ID.in(columnIds))
                .execute();
    }

    /**
     * Removes only the group row. Column rows whose GROUP_ID still names this group are not
     * touched here.
     */
    public int deleteGroupOnly(int reportId, int groupId) {
        return dslContext.deleteFrom(SHREDDING_REPORT_GROUP)
                .where(SHREDDING_REPORT_GROUP.SHREDDING_REPORT_ID.eq(reportId))
                .and(SHREDDING_REPORT_GROUP.ID.eq(groupId))
                .execute();
    }

    /**
     * Each group's position becomes its index in the list, so [9, 4, 6] sets 9 to 0, 4 to 1 and 6
     * to 2. Groups missing from the list keep their old positions.
     */
    public void updateGroupPositions(int reportId, List<Integer> groupIdsInOrder) {
        List<Query> updates = new ArrayList<>();
        for (int position = 0; position < groupIdsInOrder.size(); position++) {
            updates.add(
                    dslContext.update(SHREDDING_REPORT_GROUP)
                            .set(SHREDDING_REPORT_GROUP.POSITION, position)
                            .where(SHREDDING_REPORT_GROUP.SHREDDING_REPORT_ID.eq(reportId))
                            .and(SHREDDING_REPORT_GROUP.ID.eq(groupIdsInOrder.get(position))));
        }
        // All updates go to the database in one batch; an empty list sends nothing.
        if (!updates.isEmpty()) {
            dslContext.batch(updates).execute();
        }
    }

    /**
     * Returns null both when the group has no recorded source and when no such group exists in
     * this report, because fetchOne yields null for an empty result.
     */
    private Integer sourceGroupIdOf(int reportId, int groupId) {
        return dslContext
                .select(SHREDDING_REPORT_GROUP.SOURCE_GROUP_ID)
                .from(SHREDDING_REPORT_GROUP)
                .where(SHREDDING_REPORT_GROUP.SHREDDING_REPORT_ID.eq(reportId))
                .and(SHREDDING_REPORT_GROUP.ID.eq(groupId))
                .fetchOne(SHREDDING_REPORT_GROUP.SOURCE_GROUP_ID);
    }

    /** An explicit header color wins; else the source's, or empty when it has none. */
    private static String copyHeaderColor(ShredReportTemplate.Column source, String headerColor) {
        // An empty string, not null, is stored when neither colour exists, matching what
        // insertColumn and updateColumnProperties write.
        if (headerColor != null) {
            return headerColor;
        }
        return source.getHeaderColor() == null ? "" : source.getHeaderColor();
    }

    /**
     * The column's group id is stored as given, so it must already be a group id of this report.
     * Passing false for fromPersisted means no source provenance is recorded.
     */
    public int addColumn(int reportId, ShredReportTemplate.Column column) {
        int columnId = insertColumn(reportId, column, column.getGroupId(), false);
        if (!column.getValues().isEmpty()) {
            // The option id map is not needed here, so it is discarded.
            insertColumnValues(columnId, column.getValues());
        }
        return columnId;
    }

    /**
     * Only WIDTH changes, and the row count is not reported back.
     */
    public void resizeColumn(int reportId, int columnId, int width) {
        dslContext.update(SHREDDING_REPORT_COLUMN)
                .set(SHREDDING_REPORT_COLUMN.WIDTH, width)
                .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
                .and(SHREDDING_REPORT_COLUMN.ID.eq(columnId))
                .execute();
    }

    /**
     * Overwrites the editable attributes in one statement. Width, position, group, formula and
     * options are left unchanged and have their own methods.
     */
    public void updateColumnProperties(int reportId, int columnId, ShredReportTemplate.Column column) {
        dslContext.update(SHREDDING_REPORT_COLUMN)
                .set(SHREDDING_REPORT_COLUMN.NAME, column.getName())
                .set(SHREDDING_REPORT_COLUMN.COLUMN_TYPE, column.getType())
                .set(SHREDDING_REPORT_COLUMN.HEADER_COLOR, column.getHeaderColor() != null ? column.getHeaderColor() : "")
                .set(SHREDDING_REPORT_COLUMN.PINNED, column.isPinned())
                .set(SHREDDING_REPORT_COLUMN.RENAMABLE, column.isRenamable())
                .set(SHREDDING_REPORT_COLUMN.REPEATABLE, column.isRepeatable())
                .set(SHREDDING_REPORT_COLUMN.NUMBER_FORMAT, column.getNumberFormat())
                .set(SHREDDING_REPORT_COLUMN.NUMBER_UNIT, column.getNumberUnit())
                .set(SHREDDING_REPORT_COLUMN.NUMBER_UNIT_POSITION, column.getNumberUnitPosition())
                .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
                .and(SHREDDING_REPORT_COLUMN.ID.eq(columnId))
                .execute();
    }

    /**
     * Reconciles a dropdown column's options against the incoming patch, matching by id or, for
     * patch entries without an id, by normalised name among this column's unclaimed options.
     * Matched rows are updated in place; a patch entry with no matching option becomes a new
     * option; options missing from the patch are deleted. Returns the final options with their
     * ids and patch positions.
     */
    public List<ShredReportTemplate.ColumnValue> mergeColumnValues(
            int columnId,
            List<ShredReportTemplate.ColumnValue> existing,
            List<ShredColumnChange.ColumnValue> patch) {
        // Example: existing options 10 High, 11 Low and 12 Mid; patch [id 11 Low, no id High, no
        // id New]. Option 11 is updated at position 0. If High normalises to the key of option 10,
        // option 10 is updated at position 1. New is inserted at position 2, and option 12 is
        // deleted.
        Map<Integer, ShredReportTemplate.ColumnValue> existingById =
                existing.stream().collect(Collectors.toMap(ShredReportTemplate.ColumnValue::getId, v -> v));
        // Options whose ids appear in the patch are reserved, so name matching cannot hand them to
        // a second patch entry.
        Set<Integer> claimedById = patch.stream()
                .map(ShredColumnChange.ColumnValue::id)
                .filter(existingById::containsKey)
                .collect(Collectors.toSet());
        // When two unclaimed options normalise to the same name, the first one kept by the merge
        // function wins, and the other can only be removed.
        Map<String, ShredReportTemplate.ColumnValue> unclaimedByNormName = existing.stream()
                .filter(v -> !claimedById.contains(v.getId()))
                .collect(Collectors.toMap(
                        v -> ShreddingTemplateNames.normaliseName(v.getValue()), v -> v, (a, b) -> a));

        List<Integer> keptIds = new ArrayList<>();
        List<ShredReportTemplate.ColumnValue> result = new ArrayList<>();
        for (int pos = 0; pos < patch.size(); pos++) {
            ShredColumnChange.ColumnValue patchValue = patch.get(pos);
            // A patched id that isn't one of this column's options is inserted as a new option.
            ShredReportTemplate.ColumnValue existingValue = patchValue.id() != null
                    ? existingById.get(patchValue.id())
                    : unclaimedByNormName.remove(ShreddingTemplateNames.normaliseName(patchValue.value()));
            if (existingValue != null) {
                // The update filters by option id alone; the id is known to belong to this column
                // because it came from the existing list.
                dslContext.update(SHREDDING_REPORT_COLUMN_VALUE)
                        .set(SHREDDING_REPORT_COLUMN_VALUE.VALUE, patchValue.value())
                        .set(SHREDDING_REPORT_COLUMN_VALUE.POSITION, pos)
                        .set(SHREDDING_REPORT_COLUMN_VALUE.COLOR, patchValue.color())
                        .where(SHREDDING_REPORT_COLUMN_VALUE.ID.eq(existingValue.getId()))
                        .execute();
                // keptIds records every surviving id, and the deletion pass below reads it.
                keptIds.add(existingValue.getId());
                result.add(ShredReportTemplate.ColumnValue.builder()
                        .id(existingValue.getId())
                        .value(patchValue.value())
                        .color(patchValue.color())
                        .position(pos)
                        .build());
            } else {
                // The generated id is read back so the returned list carries the new option's real
                // id.
                int newId = dslContext.insertInto(SHREDDING_REPORT_COLUMN_VALUE)
                        .set(SHREDDING_REPORT_COLUMN_VALUE.COLUMN_ID, columnId)
                        .set(SHREDDING_REPORT_COLUMN_VALUE.VALUE, patchValue.value())
                        .set(SHREDDING_REPORT_COLUMN_VALUE.COLOR, patchValue.color())
                        .set(SHREDDING_REPORT_COLUMN_VALUE.POSITION, pos)
                        .returning(SHREDDING_REPORT_COLUMN_VALUE.ID)
                        .fetchOne()
                        .get(SHREDDING_REPORT_COLUMN_VALUE.ID);
                keptIds.add(newId);
                result.add(ShredReportTemplate.ColumnValue.builder()
                        .id(newId)
                        .value(patchValue.value())
                        .color(patchValue.color())
                        .position(pos)
                        .build());
            }
        }
        // Anything in the existing list that was neither matched nor reused is removed; an empty
        // patch therefore deletes every option.
        List<Integer> toDelete = existing.stream()
                .map(ShredReportTemplate.ColumnValue::getId)
                .filter(id -> !keptIds.contains(id))
                .toList();
        if (!toDelete.isEmpty()) {
            dslContext.deleteFrom(SHREDDING_REPORT_COLUMN_VALUE)
                    .where(SHREDDING_REPORT_COLUMN_VALUE.ID.in(toDelete))
                    .execute();
        }
        return result;
    }

    /**
     * Deletes only the column row. The return value is 0 when the column is not in this report.
     */
    public int deleteColumn(int reportId, int columnId) {
        return dslContext.deleteFrom(SHREDDING_REPORT_COLUMN)
                .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
                .and(SHREDDING_REPORT_COLUMN.ID.eq(columnId))
                .execute();
    }

    /**
     * Same index-as-position scheme and single batch as updateGroupPositions, applied to columns.
     */
    public void updateColumnPositions(int reportId, List<Integer> columnIdsInOrder) {
        List<Query> updates = new java.util.ArrayList<>();
        for (int position = 0; position < columnIdsInOrder.size(); position++) {
            updates.add(
                    dslContext.update(SHREDDING_REPORT_COLUMN)
                            .set(SHREDDING_REPORT_COLUMN.POSITION, position)
                            .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
                            .and(SHREDDING_REPORT_COLUMN.ID.eq(columnIdsInOrder.get(position))));
        }
        if (!updates.isEmpty()) {
            dslContext.batch(updates).execute();
        }
    }

    /**
     * The source-template column the given report column was seeded from
     * ({@code source_column_id}), or null when it has none.
     */
    private Integer sourceColumnIdOf(int reportId, int columnId) {
        // A column id that is not in this report also yields null, because fetchOne returns null
        // when no row matches.
        return dslContext
                .select(SHREDDING_REPORT_COLUMN.SOURCE_COLUMN_ID)
                .from(SHREDDING_REPORT_COLUMN)
                .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
                .and(SHREDDING_REPORT_COLUMN.ID.eq(columnId))
                .fetchOne(SHREDDING_REPORT_COLUMN.SOURCE_COLUMN_ID);
    }

    /**
     * The left join keeps the report template even when its source template row is absent.
     * templateId then comes back null, because it is read from the joined table rather than the
     * stored TEMPLATE_ID.
     */
    public Optional<ShredReportTemplate> findByReportId(int reportId) {
        org.jooq.Record row = dslContext.select(
                        SHREDDING_REPORT_TEMPLATE.asterisk(),
                        SHREDDING_TEMPLATES.ID,
                        SHREDDING_TEMPLATES.DESCRIPTION)
                .from(SHREDDING_REPORT_TEMPLATE)
                .leftJoin(SHREDDING_TEMPLATES)
                .on(SHREDDING_TEMPLATES.ID.eq(SHREDDING_REPORT_TEMPLATE.TEMPLATE_ID))
                .where(SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID.eq(reportId))
                .fetchOne();
        // No template row means the report was never seeded.
        if (row == null) {
            return Optional.empty();
        }
        ShreddingReportTemplateRecord tmpl = row.into(SHREDDING_REPORT_TEMPLATE);
        // Read from the joined row and unboxed to a primitive for the builder.
        boolean isTemplateEdited = row.get(SHREDDING_REPORT_TEMPLATE.IS_TEMPLATE_EDITED);
        return Optional.of(ShredReportTemplate.builder()
                .reportId(reportId)
                .templateId(row.get(SHREDDING_TEMPLATES.ID))
                .templateName(tmpl.getTemplateName())
                .templateDescription(row.get(SHREDDING_TEMPLATES.DESCRIPTION))
                .pageHidden(tmpl.getPageHidden())
                .paraHidden(tmpl.getParaHidden())
                .pageWidth(tmpl.getPageWidth())
                .paraWidth(tmpl.getParaWidth())
                .contentWidth(tmpl.getContentWidth())
                .isTemplateEdited(isTemplateEdited)
                .groups(fetchGroups(reportId))
                .columns(fetchColumns(reportId))
                .build());
    }

    /**
     * Sets the flag to true; nothing in this class ever resets it to false.
     */
    public void markAsEdited(int reportId) {
        dslContext.update(SHREDDING_REPORT_TEMPLATE)
                .set(SHREDDING_REPORT_TEMPLATE.IS_TEMPLATE_EDITED, true)
                .where(SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID.eq(reportId))
                .execute();
    }

    /**
     * Writes the single template row keyed by report id, with the optional source template id and
     * the display settings.
     */
    private void insertTemplate(int reportId, ShredReportTemplate context) {
        dslContext.insertInto(SHREDDING_REPORT_TEMPLATE)
                .set(SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID, reportId)
                .set(SHREDDING_REPORT_TEMPLATE.TEMPLATE_ID, context.getTemplateId())
                .set(SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME, context.getTemplateName())
                .set(SHREDDING_REPORT_TEMPLATE.PAGE_HIDDEN, context.isPageHidden())
                .set(SHREDDING_REPORT_TEMPLATE.PARA_HIDDEN, context.isParaHidden())
                .set(SHREDDING_REPORT_TEMPLATE.PAGE_WIDTH, context.getPageWidth())
                .set(SHREDDING_REPORT_TEMPLATE.PARA_WIDTH, context.getParaWidth())
                .set(SHREDDING_REPORT_TEMPLATE.CONTENT_WIDTH, context.getContentWidth())
                .execute();
    }

    /**
     * Inserts the source's groups, returning source-group id to copy-group id. The
     * {@code source_group_id} provenance anchor is set only when {@code fromPersisted}; otherwise
     * it stays null.
     */
    private Map<Integer, Integer> insertGroups(
            int reportId, List<ShredReportTemplate.Group> groups, boolean fromPersisted) {
        // Keyed by source group id. If two source groups share an id, the later insert overwrites
        // the earlier entry.
        Map<Integer, Integer> groupIdsBySourceGroupId = new HashMap<>();
        for (ShredReportTemplate.Group group : groups) {
            int groupId = dslContext.insertInto(SHREDDING_REPORT_GROUP)
                    .set(SHREDDING_REPORT_GROUP.SHREDDING_REPORT_ID, reportId)
                    .set(SHREDDING_REPORT_GROUP.SOURCE_GROUP_ID, fromPersisted ? group.getId() : null)
                    .set(SHREDDING_REPORT_GROUP.NAME, group.getName())
                    .set(SHREDDING_REPORT_GROUP.COLOR, group.getColor())
                    .set(SHREDDING_REPORT_GROUP.POSITION, group.getPosition())
                    .set(SHREDDING_REPORT_GROUP.REPEATABLE, group.isRepeatable())
                    .set(SHREDDING_REPORT_GROUP.RENAMABLE, group.isRenamable())
                    .returning(SHREDDING_REPORT_GROUP.ID)
                    .fetchOne()
                    .get(SHREDDING_REPORT_GROUP.ID);
            // The generated id from the RETURNING clause becomes the copy id that insertCopy uses
            // for column group references.
            groupIdsBySourceGroupId.put(group.getId(), groupId);
        }
        return groupIdsBySourceGroupId;
    }

    /**
     * Inserts one column copy into {@code groupId}. The provenance anchor {@code source_column_id}
     * tracks {@code fromPersisted} the same as {@code source_group_id} does.
     */
    private int insertColumn(
            int reportId, ShredReportTemplate.Column column, Integer groupId, boolean fromPersisted) {
        // A null header colour is stored as the empty string. The formula is written as given, and
        // insertCopy replaces it after all columns exist.
        return dslContext.insertInto(SHREDDING_REPORT_COLUMN)
                .set(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID, reportId)
                .set(SHREDDING_REPORT_COLUMN.GROUP_ID, groupId)
                .set(SHREDDING_REPORT_COLUMN.SOURCE_COLUMN_ID, fromPersisted ? column.getId() : null)
                .set(SHREDDING_REPORT_COLUMN.NAME, column.getName())
                .set(SHREDDING_REPORT_COLUMN.COLUMN_TYPE, column.getType())
                .set(SHREDDING_REPORT_COLUMN.FORMULA_EXPR, column.getFormula())
                .set(
                        SHREDDING_REPORT_COLUMN.HEADER_COLOR,
                        column.getHeaderColor() == null ? "" : column.getHeaderColor())
                .set(SHREDDING_REPORT_COLUMN.POSITION, column.getPosition())
                .set(SHREDDING_REPORT_COLUMN.WIDTH, column.getWidth())
                .set(SHREDDING_REPORT_COLUMN.NUMBER_FORMAT, column.getNumberFormat())
                .set(SHREDDING_REPORT_COLUMN.NUMBER_UNIT, column.getNumberUnit())
                .set(SHREDDING_REPORT_COLUMN.NUMBER_UNIT_POSITION, column.getNumberUnitPosition())
                .set(SHREDDING_REPORT_COLUMN.PINNED, column.isPinned())
                .set(SHREDDING_REPORT_COLUMN.REPEATABLE, column.isRepeatable())
                .set(SHREDDING_REPORT_COLUMN.RENAMABLE, column.isRenamable())
                .returning(SHREDDING_REPORT_COLUMN.ID)
                .fetchOne()
                .get(SHREDDING_REPORT_COLUMN.ID);
    }

    /**
     * Batch-inserts one column's values, returning the source value id to new copy value id map.
     * The inserted ids are matched back to the inputs by index, and the count is verified first.
     */
    private Map<Integer, Integer> insertColumnValues(
            int columnId, List<ShredReportTemplate.ColumnValue> values) {
        // Returns an immutable empty map without touching the database, so callers may pass
        // columns that have no options.
        if (values.isEmpty()) {
            return Map.of();
        }
        var insert = dslContext.insertInto(
                SHREDDING_REPORT_COLUMN_VALUE,
                SHREDDING_REPORT_COLUMN_VALUE.COLUMN_ID,
                SHREDDING_REPORT_COLUMN_VALUE.VALUE,
                SHREDDING_REPORT_COLUMN_VALUE.COLOR,
                SHREDDING_REPORT_COLUMN_VALUE.POSITION);
        for (ShredReportTemplate.ColumnValue value : values) {
            // Every option row goes into one multi-row INSERT statement, keeping its own value,
            // colour and position.
            insert = insert.values(columnId, value.getValue(), value.getColor(), value.getPosition());
        }
        List<Integer> insertedIds = insert.returningResult(SHREDDING_REPORT_COLUMN_VALUE.ID)
                .fetch(SHREDDING_REPORT_COLUMN_VALUE.ID);
        // The index pairing below needs exactly one returned id per input row, so a count mismatch
        // aborts with an exception instead of producing a wrong map.
        if (insertedIds.size() != values.size()) {
            throw new IllegalStateException(
                    "Inserted " + insertedIds.size() + " of " + values.size()
                            + " options for shred column " + columnId);
        }
        Map<Integer, Integer> valueIdsBySourceValueId = new HashMap<>();
        // Ids are paired by position: inputs with source ids [3, 4] returning [50, 51] give {3 to
        // 50, 4 to 51}. This relies on the ids coming back in insert order.
        for (int index = 0; index < values.size(); index++) {
            valueIdsBySourceValueId.put(values.get(index).getId(), insertedIds.get(index));
        }
        return valueIdsBySourceValueId;
    }

    /**
     * Position orders the groups, and id breaks ties between equal positions, such as several
     * groups added at position 0.
     */
    private List<ShredReportTemplate.Group> fetchGroups(int reportId) {
        return dslContext.selectFrom(SHREDDING_REPORT_GROUP)
                .where(SHREDDING_REPORT_GROUP.SHREDDING_REPORT_ID.eq(reportId))
                .orderBy(SHREDDING_REPORT_GROUP.POSITION.asc(), SHREDDING_REPORT_GROUP.ID.asc())
                .fetch()
                .map(this::toGroup);
    }

    private List<ShredReportTemplate.Column> fetchColumns(int reportId) {
        // Every option for the report is loaded once, before the column query, so no query runs
        // per column.
        Map<Integer, List<ShredReportTemplate.ColumnValue>> valuesByColumnId = fetchValuesByColumnId(reportId);
        return dslContext.selectFrom(SHREDDING_REPORT_COLUMN)
                .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
                .orderBy(SHREDDING_REPORT_COLUMN.POSITION.asc(), SHREDDING_REPORT_COLUMN.ID.asc())
                .fetch()
                .map(column -> toColumn(column, valuesByColumnId.getOrDefault(column.getId(), List.of())));
    }

    private Map<Integer, List<ShredReportTemplate.ColumnValue>> fetchValuesByColumnId(int reportId) {
        // The join to the column table limits the options to columns of this report, since the
        // option table is keyed only by column id.
        return dslContext.select(SHREDDING_REPORT_COLUMN_VALUE.fields())
                .from(SHREDDING_REPORT_COLUMN_VALUE)
                .join(SHREDDING_REPORT_COLUMN)
                .on(SHREDDING_REPORT_COLUMN.ID.eq(SHREDDING_REPORT_COLUMN_VALUE.COLUMN_ID))
                .where(SHREDDING_REPORT_COLUMN.SHREDDING_REPORT_ID.eq(reportId))
                .orderBy(
                        SHREDDING_REPORT_COLUMN_VALUE.POSITION.asc(),
                        SHREDDING_REPORT_COLUMN_VALUE.ID.asc())
                .fetchGroups(
                        SHREDDING_REPORT_COLUMN_VALUE.COLUMN_ID,
                        value -> ShredReportTemplate.ColumnValue.builder()
                                .id(value.get(SHREDDING_REPORT_COLUMN_VALUE.ID))
                                .value(value.get(SHREDDING_REPORT_COLUMN_VALUE.VALUE))
                                .color(value.get(SHREDDING_REPORT_COLUMN_VALUE.COLOR))
                                .position(value.get(SHREDDING_REPORT_COLUMN_VALUE.POSITION))
                                .build());
    }

    /**
     * Maps a group row to the domain model. The source group id is not carried over, while
     * duplicatedFromId is, so duplicateGroup can follow it to the root.
     */
    private ShredReportTemplate.Group toGroup(ShreddingReportGroupRecord group) {
        return ShredReportTemplate.Group.builder()
                .id(group.getId())
                .name(group.getName())
                .color(group.getColor())
                .position(group.getPosition())
                .repeatable(group.getRepeatable())
                .renamable(group.getRenamable())
                .duplicatedFromId(group.getDuplicatedFromId())
                .build();
    }

    /**
     * Maps a column row and its preloaded options to the domain model. duplicatedFromId is carried
     * over so duplicateColumn can find the root, and the source column id is left out.
     */
    private ShredReportTemplate.Column toColumn(
            ShreddingReportColumnRecord column, List<ShredReportTemplate.ColumnValue> values) {
        return ShredReportTemplate.Column.builder()
                .id(column.getId())
                .groupId(column.getGroupId())
                .name(column.getName())
                .type(column.getColumnType())
                .headerColor(column.getHeaderColor())
                .position(column.getPosition())
                .width(column.getWidth())
                .numberFormat(column.getNumberFormat())
                .numberUnit(column.getNumberUnit())
                .numberUnitPosition(column.getNumberUnitPosition())
                .pinned(column.getPinned())
                .repeatable(column.getRepeatable())
                .renamable(column.getRenamable())
                .duplicatedFromId(column.getDuplicatedFromId())
                .formula(column.getFormulaExpr())
                .values(values)
                .build();
    }
}
