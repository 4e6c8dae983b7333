/*
 * Stores and loads workspace-scoped shredding templates with jOOQ. A template row holds the name,
 * description, display widths and an edit lock, and child tables hold its ordered groups, its
 * columns and each column's values. Reads select the matching template rows, then load all their
 * groups, columns and values with one query per table and attach them by template and column id.
 * Layout writes go in a fixed order: template row, then groups, then columns, then formulas.
 * Columns need group ids produced by the group step, and formulas need every final column id. Lock
 * methods are conditional updates on the template row.
 */
package com.calvitra.shreddingtemplate.repository;

import static com.calvitra.documentstore.db.Tables.SHREDDING_TEMPLATES;
import static com.calvitra.documentstore.db.Tables.SHREDDING_TEMPLATE_COLUMNS;
import static com.calvitra.documentstore.db.Tables.SHREDDING_TEMPLATE_COLUMN_VALUES;
import static com.calvitra.documentstore.db.Tables.SHREDDING_TEMPLATE_GROUPS;
import static org.jooq.impl.DSL.lower;
import static org.jooq.impl.DSL.noCondition;
import static org.jooq.impl.DSL.regexpReplaceAll;
import static org.jooq.impl.DSL.val;

import com.calvitra.documentstore.db.tables.records.ShreddingTemplateColumnsRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateGroupsRecord;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplatesRecord;
import com.calvitra.shreddingtemplate.dto.ShreddingTemplateLayout;
import com.calvitra.shreddingtemplate.dto.ShreddingTemplateResponse;
import com.calvitra.shreddingtemplate.util.ShreddingTemplateFormulas;
import com.calvitra.shredformula.model.FormulaColumn;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.springframework.stereotype.Repository;

/**
 * Reads and the template-level writes filter by WORKSPACE_ID as well as id, so an id from another
 * workspace matches no row. updateTemplateAndUnlock and the layout writers filter by template id
 * alone.
 */
@Repository
@RequiredArgsConstructor
public class ShreddingTemplateRepository {

    /**
     * Single jOOQ context behind every query here, supplied through the Lombok-generated
     * constructor.
     */
    private final DSLContext dslContext;

    // ── reads ─────────────────────────────────────────────────────────────────

    public List<ShreddingTemplateResponse> findAll(int workspaceId) {
        // Returns every template of the workspace in ascending id order, fully hydrated. The list
        // is empty when the workspace has none.
        return hydrate(SHREDDING_TEMPLATES.WORKSPACE_ID.eq(workspaceId));
    }

    public Optional<ShreddingTemplateResponse> findById(int id, int workspaceId) {
        // Uses the same hydration narrowed to one id. Because of the workspace condition, an id
        // owned by another workspace comes back empty.
        return hydrate(SHREDDING_TEMPLATES.WORKSPACE_ID.eq(workspaceId)
                .and(SHREDDING_TEMPLATES.ID.eq(id)))
                .stream().findFirst();
    }

    public boolean existsInWorkspace(int id, int workspaceId) {
        // Checks that the row exists without loading groups, columns or values as findById would.
        return dslContext.fetchExists(SHREDDING_TEMPLATES,
                SHREDDING_TEMPLATES.ID.eq(id)
                        .and(SHREDDING_TEMPLATES.WORKSPACE_ID.eq(workspaceId)));
    }

    /** The workspace's built-in default template, if it has one (lowest id first). */
    public Optional<Integer> findDefaultId(int workspaceId) {
        // Both flags must be true. If several rows qualify, the ascending order with limit 1 keeps
        // the smallest id.
        return dslContext.select(SHREDDING_TEMPLATES.ID)
                .from(SHREDDING_TEMPLATES)
                .where(SHREDDING_TEMPLATES.WORKSPACE_ID.eq(workspaceId))
                .and(SHREDDING_TEMPLATES.BUILT_IN.isTrue())
                .and(SHREDDING_TEMPLATES.IS_DEFAULT.isTrue())
                .orderBy(SHREDDING_TEMPLATES.ID.asc())
                .limit(1)
                .fetchOptional(SHREDDING_TEMPLATES.ID);
    }

    /** Whether another template in this workspace already uses {@code name} (compared by
     *  {@code NAME_KEY}, case/space insensitive), ignoring the template {@code excludeTemplateId}. */
    public boolean nameIsTaken(String name, int workspaceId, Integer excludeTemplateId) {
        // A null exclusion adds no condition, so every template in the workspace counts. Passing
        // the edited template's own id lets a rename keep its current name without colliding with
        // itself.
        Condition notThisTemplate = excludeTemplateId == null
                ? noCondition()
                : SHREDDING_TEMPLATES.ID.ne(excludeTemplateId);
        // The candidate is normalised in SQL by nameKeyOf and compared with the stored NAME_KEY.
        // For example, " Q1  Report" and "q1report" give the same key.
        return dslContext.fetchExists(
                dslContext.selectFrom(SHREDDING_TEMPLATES)
                        .where(SHREDDING_TEMPLATES.WORKSPACE_ID.eq(workspaceId))
                        .and(SHREDDING_TEMPLATES.NAME_KEY.eq(nameKeyOf(name)))
                        .and(notThisTemplate));
    }

    /** The name lowercased with all whitespace removed. */
    private static Field<String> nameKeyOf(String name) {
        // The Java literal "\\s" is the regex \s, and every match is replaced before lowercasing.
        // For example, "Bid Plan" becomes "bidplan".
        return lower(regexpReplaceAll(val(name), "\\s", ""));
    }

    /** {@code SELECT … FOR UPDATE} on the template row. */
    public Optional<ShreddingTemplatesRecord> findForUpdate(int id, int workspaceId) {
        // The row lock lasts until the caller's transaction ends, so it only serialises writers
        // when called inside one. Returns empty when the id is not in the workspace.
        return dslContext.selectFrom(SHREDDING_TEMPLATES)
                .where(SHREDDING_TEMPLATES.ID.eq(id))
                .and(SHREDDING_TEMPLATES.WORKSPACE_ID.eq(workspaceId))
                .forUpdate()
                .fetchOptional();
    }

    // ── template row: lock / save details / create / delete ───────────────────

    public void updateTemplateAndUnlock(int id, String username, String name, String description) {
        // Saves the details, stamps the updater and time, and clears the lock in one statement. It
        // filters by id alone, with no workspace or holder condition.
        dslContext.update(SHREDDING_TEMPLATES)
                .set(SHREDDING_TEMPLATES.NAME, name)
                .set(SHREDDING_TEMPLATES.DESCRIPTION, description)
                .set(SHREDDING_TEMPLATES.UPDATED_BY, username)
                .set(SHREDDING_TEMPLATES.LAST_UPDATED, OffsetDateTime.now())
                .set(SHREDDING_TEMPLATES.LOCKED, false)
                .setNull(SHREDDING_TEMPLATES.LOCKED_BY)
                .where(SHREDDING_TEMPLATES.ID.eq(id))
                .execute();
    }

    public int insertTemplate(int workspaceId, String username, String name, String description) {
        // Leaves the layout fields unset, so they take the table defaults until writeLayout runs.
        // RETURNING reads the generated id back in the same statement.
        return dslContext.insertInto(SHREDDING_TEMPLATES)
                .set(SHREDDING_TEMPLATES.WORKSPACE_ID, workspaceId)
                .set(SHREDDING_TEMPLATES.NAME, name)
                .set(SHREDDING_TEMPLATES.DESCRIPTION, description)
                .set(SHREDDING_TEMPLATES.CREATED_BY, username)
                .set(SHREDDING_TEMPLATES.UPDATED_BY, username)
                .set(SHREDDING_TEMPLATES.LAST_UPDATED, OffsetDateTime.now())
                .returning(SHREDDING_TEMPLATES.ID)
                .fetchOne()
                .get(SHREDDING_TEMPLATES.ID);
    }

    /** Inserts the template, doing nothing on a conflict. Empty when nothing was inserted. */
    public Optional<Integer> insertTemplateUnlessNameTaken(int workspaceId, String username,
                                                           String name, String description) {
        // On any conflict the database inserts nothing and RETURNING yields no row, so
        // fetchOptional is empty. The insert and the conflict check are therefore a single
        // statement.
        return dslContext.insertInto(SHREDDING_TEMPLATES)
                .set(SHREDDING_TEMPLATES.WORKSPACE_ID, workspaceId)
                .set(SHREDDING_TEMPLATES.NAME, name)
                .set(SHREDDING_TEMPLATES.DESCRIPTION, description)
                .set(SHREDDING_TEMPLATES.CREATED_BY, username)
                .set(SHREDDING_TEMPLATES.UPDATED_BY, username)
                .set(SHREDDING_TEMPLATES.LAST_UPDATED, OffsetDateTime.now())
                .onConflictDoNothing()
                .returning(SHREDDING_TEMPLATES.ID)
                .fetchOptional()
                .map(inserted -> inserted.get(SHREDDING_TEMPLATES.ID));
    }

    /** Counts the workspace's templates, locking their rows {@code FOR UPDATE}
     *  ({@code COUNT} cannot itself be locked). Must run inside the caller's transaction. */
    public int countForUpdate(int workspaceId) {
        // Fetches the ids and counts them in Java, because row locks attach to selected rows.
        // Ordering by id makes concurrent callers request the row locks in the same sequence.
        return dslContext.select(SHREDDING_TEMPLATES.ID)
                .from(SHREDDING_TEMPLATES)
                .where(SHREDDING_TEMPLATES.WORKSPACE_ID.eq(workspaceId))
                .orderBy(SHREDDING_TEMPLATES.ID)
                .forUpdate()
                .fetch()
                .size();
    }

    public void deleteTemplate(int id, int workspaceId) {
        // Scoped by workspace, so a foreign id deletes nothing. The affected-row count is
        // discarded.
        dslContext.deleteFrom(SHREDDING_TEMPLATES)
                .where(SHREDDING_TEMPLATES.ID.eq(id))
                .and(SHREDDING_TEMPLATES.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** Atomic lock: succeeds only if the template is unlocked or already held by this user. */
    public boolean lock(int id, int workspaceId, String username) {
        // The current holder also matches, so re-locking your own template succeeds again. Returns
        // true exactly when one row changed. If another user holds the lock, or the id or
        // workspace is wrong, zero rows change and it returns false.
        return dslContext.update(SHREDDING_TEMPLATES)
                .set(SHREDDING_TEMPLATES.LOCKED, true)
                .set(SHREDDING_TEMPLATES.LOCKED_BY, username)
                .where(SHREDDING_TEMPLATES.ID.eq(id))
                .and(SHREDDING_TEMPLATES.WORKSPACE_ID.eq(workspaceId))
                .and(SHREDDING_TEMPLATES.LOCKED.isFalse()
                        .or(SHREDDING_TEMPLATES.LOCKED_BY.eq(username)))
                .execute() == 1;
    }

    /** Unlocks only if the caller actually holds the lock. */
    public void unlock(int id, int workspaceId, String username) {
        // A caller who does not hold the lock matches no row, and the call does nothing without
        // signalling it.
        dslContext.update(SHREDDING_TEMPLATES)
                .set(SHREDDING_TEMPLATES.LOCKED, false)
                .setNull(SHREDDING_TEMPLATES.LOCKED_BY)
                .where(SHREDDING_TEMPLATES.ID.eq(id))
                .and(SHREDDING_TEMPLATES.WORKSPACE_ID.eq(workspaceId))
                .and(SHREDDING_TEMPLATES.LOCKED_BY.eq(username))
                .execute();
    }

    /** Releases every lock a user holds. */
    public void releaseLocksForUser(String username) {
        // Filters only by holder, so it spans every workspace.
        dslContext.update(SHREDDING_TEMPLATES)
                .set(SHREDDING_TEMPLATES.LOCKED, false)
                .setNull(SHREDDING_TEMPLATES.LOCKED_BY)
                .where(SHREDDING_TEMPLATES.LOCKED_BY.eq(username))
                .execute();
    }

    /** Clears every template lock regardless of holder. */
    public void resetAllLocks() {
        // Clears locks across all users and workspaces. Restricting to rows with LOCKED true
        // leaves already-unlocked rows unwritten.
        dslContext.update(SHREDDING_TEMPLATES)
                .set(SHREDDING_TEMPLATES.LOCKED, false)
                .setNull(SHREDDING_TEMPLATES.LOCKED_BY)
                .where(SHREDDING_TEMPLATES.LOCKED.isTrue())
                .execute();
    }

    // ── layout (template_id-scoped child tables) ──────────────────────────────
    // Existing rows are updated in place so their ids stay stable; rows no longer
    // in the layout are deleted.

    public void copyLayoutInto(int targetTemplateId, ShreddingTemplateResponse source) {
        // When the target differs from the source, the source's group and column ids belong to
        // another template's rows and match none of the target's existing ids. Everything is then
        // inserted fresh, and the target's previous layout is swept.
        writeLayout(targetTemplateId, ShreddingTemplateLayout.copyOf(source));
    }

    public void writeLayout(int templateId, ShreddingTemplateLayout layout) {
        // Display flags and widths live on the template row itself. This update is independent of
        // the child writes that follow.
        dslContext.update(SHREDDING_TEMPLATES)
                .set(SHREDDING_TEMPLATES.PAGE_HIDDEN, layout.isPageHidden())
                .set(SHREDDING_TEMPLATES.PARA_HIDDEN, layout.isParaHidden())
                .set(SHREDDING_TEMPLATES.PAGE_WIDTH, layout.getPageWidth())
                .set(SHREDDING_TEMPLATES.PARA_WIDTH, layout.getParaWidth())
                .set(SHREDDING_TEMPLATES.CONTENT_WIDTH, layout.getContentWidth())
                .where(SHREDDING_TEMPLATES.ID.eq(templateId))
                .execute();

        // Groups are written first because the returned key-to-id map is how columns, which name
        // their group by key, get real group ids. That includes groups inserted just now.
        Map<String, Integer> groupIdsByKey = writeGroups(templateId, layout.getGroups());
        writeColumns(templateId, layout.getColumns(), groupIdsByKey);
    }

    // -- groups (update-in-place, sweep the rest) --

    private Map<String, Integer> writeGroups(int templateId, List<ShreddingTemplateLayout.Group> groups) {
        // Ids this template owns before the write. An incoming id outside this set, whether null
        // or foreign, is treated as new and inserted.
        Set<Integer> existingIds = dslContext.select(SHREDDING_TEMPLATE_GROUPS.ID)
                .from(SHREDDING_TEMPLATE_GROUPS)
                .where(SHREDDING_TEMPLATE_GROUPS.TEMPLATE_ID.eq(templateId))
                .fetchSet(SHREDDING_TEMPLATE_GROUPS.ID);

        Map<String, Integer> groupIdsByKey = new HashMap<>();
        for (int position = 0; position < groups.size(); position++) {
            ShreddingTemplateLayout.Group group = groups.get(position);
            // Position is the index in the incoming list, so list order becomes stored order, and
            // hydration sorts by it.
            int groupId = existingIds.contains(group.getId())
                    ? updateGroup(group, position)
                    : insertGroup(templateId, group, position);
            groupIdsByKey.put(group.getKey(), groupId);
        }

        // Deletes every group of the template not written above. With an empty list, jOOQ renders
        // NOT IN with no values as true, so all of the template's groups go.
        dslContext.deleteFrom(SHREDDING_TEMPLATE_GROUPS)
                .where(SHREDDING_TEMPLATE_GROUPS.TEMPLATE_ID.eq(templateId))
                .and(SHREDDING_TEMPLATE_GROUPS.ID.notIn(groupIdsByKey.values()))
                .execute();

        return groupIdsByKey;
    }

    // -- columns (update-in-place, sweep the rest) --

    private void writeColumns(int templateId,
                              List<ShreddingTemplateLayout.Column> columns,
                              Map<String, Integer> groupIdsByKey) {
        // Column ids owned before the write, used the same way as the group ids to choose between
        // update and insert.
        Set<Integer> existingIds = dslContext.select(SHREDDING_TEMPLATE_COLUMNS.ID)
                .from(SHREDDING_TEMPLATE_COLUMNS)
                .where(SHREDDING_TEMPLATE_COLUMNS.TEMPLATE_ID.eq(templateId))
                .fetchSet(SHREDDING_TEMPLATE_COLUMNS.ID);

        // The formula list is indexed in step with columns, so one position addresses both lists
        // in the loop below.
        List<FormulaColumn> formulaColumns = ShreddingTemplateFormulas.toFormulaColumns(columns);
        Map<String, String> idsByRef = new HashMap<>();
        List<Integer> keptIds = new ArrayList<>();

        for (int position = 0; position < columns.size(); position++) {
            ShreddingTemplateLayout.Column column = columns.get(position);
            // A column with no group key, or whose key matched no written group, gets a null group
            // id and is stored ungrouped.
            Integer groupId = column.getGroupKey() == null ? null : groupIdsByKey.get(column.getGroupKey());

            int columnId = existingIds.contains(column.getId())
                    ? updateColumn(column, groupId, position)
                    : insertColumn(templateId, column, groupId, position);

            // Values are replaced wholesale for every kept column, so value ids do not stay stable
            // the way group and column ids do.
            replaceColumnValues(columnId, column.getValues());
            keptIds.add(columnId);
            // Maps each formula ref to its stored id as a string. For example, a column saved as
            // row 57 maps its ref to "57", which storedFormula can then use.
            idsByRef.put(formulaColumns.get(position).ref(), String.valueOf(columnId));
        }

        // Sweeps this template's columns not kept above, after all updates and inserts so every
        // kept id is known.
        dslContext.deleteFrom(SHREDDING_TEMPLATE_COLUMNS)
                .where(SHREDDING_TEMPLATE_COLUMNS.TEMPLATE_ID.eq(templateId))
                .and(SHREDDING_TEMPLATE_COLUMNS.ID.notIn(keptIds))
                .execute();

        // Formulas last: their refs resolve against ids assigned above.
        writeFormulas(formulaColumns, keptIds, idsByRef);
    }

    private void writeFormulas(List<FormulaColumn> formulaColumns, List<Integer> columnIds,
                               Map<String, String> idsByRef) {
        // keptIds is indexed like formulaColumns, so the same index picks the row just written for
        // that column. Non-formula columns are skipped, so this pass issues one update per formula
        // column.
        for (int index = 0; index < formulaColumns.size(); index++) {
            if (!formulaColumns.get(index).isFormula()) {
                continue;
            }
            dslContext.update(SHREDDING_TEMPLATE_COLUMNS)
                    .set(SHREDDING_TEMPLATE_COLUMNS.FORMULA_EXPR,
                            ShreddingTemplateFormulas.storedFormula(formulaColumns, index, idsByRef))
                    .where(SHREDDING_TEMPLATE_COLUMNS.ID.eq(columnIds.get(index)))
                    .execute();
        }
    }

    // -- group low-level write --

    private int insertGroup(int templateId, ShreddingTemplateLayout.Group group, int position) {
        // RETURNING supplies the generated id that writeGroups records under the group's key.
        ShreddingTemplateGroupsRecord record = dslContext.insertInto(SHREDDING_TEMPLATE_GROUPS)
                .set(SHREDDING_TEMPLATE_GROUPS.TEMPLATE_ID, templateId)
                .set(SHREDDING_TEMPLATE_GROUPS.NAME, group.getName())
                .set(SHREDDING_TEMPLATE_GROUPS.COLOR, group.getColor())
                .set(SHREDDING_TEMPLATE_GROUPS.POSITION, position)
                .set(SHREDDING_TEMPLATE_GROUPS.REPEATABLE, group.isRepeatable())
                .set(SHREDDING_TEMPLATE_GROUPS.RENAMABLE, group.isRenamable())
                .returning(SHREDDING_TEMPLATE_GROUPS.ID)
                .fetchOne();
        return record.get(SHREDDING_TEMPLATE_GROUPS.ID);
    }

    private int updateGroup(ShreddingTemplateLayout.Group group, int position) {
        // Matches the row by id alone. writeGroups calls this only for ids it fetched from this
        // template.
        dslContext.update(SHREDDING_TEMPLATE_GROUPS)
                .set(SHREDDING_TEMPLATE_GROUPS.NAME, group.getName())
                .set(SHREDDING_TEMPLATE_GROUPS.COLOR, group.getColor())
                .set(SHREDDING_TEMPLATE_GROUPS.POSITION, position)
                .set(SHREDDING_TEMPLATE_GROUPS.REPEATABLE, group.isRepeatable())
                .set(SHREDDING_TEMPLATE_GROUPS.RENAMABLE, group.isRenamable())
                .where(SHREDDING_TEMPLATE_GROUPS.ID.eq(group.getId()))
                .execute();
        return group.getId();
    }

    // -- column low-level write --

    private int insertColumn(int templateId, ShreddingTemplateLayout.Column column, Integer groupId, int position) {
        // Sets every layout field, with headerColorOf turning a missing colour into an empty
        // string. FORMULA_EXPR is left for writeFormulas.
        ShreddingTemplateColumnsRecord record = dslContext.insertInto(SHREDDING_TEMPLATE_COLUMNS)
                .set(SHREDDING_TEMPLATE_COLUMNS.TEMPLATE_ID, templateId)
                .set(SHREDDING_TEMPLATE_COLUMNS.GROUP_ID, groupId)
                .set(SHREDDING_TEMPLATE_COLUMNS.NAME, column.getName())
                .set(SHREDDING_TEMPLATE_COLUMNS.COLUMN_TYPE, column.getType())
                .set(SHREDDING_TEMPLATE_COLUMNS.HEADER_COLOR, headerColorOf(column))
                .set(SHREDDING_TEMPLATE_COLUMNS.POSITION, position)
                .set(SHREDDING_TEMPLATE_COLUMNS.WIDTH, column.getWidth())
                .set(SHREDDING_TEMPLATE_COLUMNS.NUMBER_FORMAT, column.getNumberFormat())
                .set(SHREDDING_TEMPLATE_COLUMNS.NUMBER_UNIT, column.getNumberUnit())
                .set(SHREDDING_TEMPLATE_COLUMNS.NUMBER_UNIT_POSITION, column.getNumberUnitPosition())
                .set(SHREDDING_TEMPLATE_COLUMNS.PINNED, column.isPinned())
                .set(SHREDDING_TEMPLATE_COLUMNS.REPEATABLE, column.isRepeatable())
                .set(SHREDDING_TEMPLATE_COLUMNS.RENAMABLE, column.isRenamable())
                .returning(SHREDDING_TEMPLATE_COLUMNS.ID)
                .fetchOne();
        return record.get(SHREDDING_TEMPLATE_COLUMNS.ID);
    }

    private int updateColumn(ShreddingTemplateLayout.Column column, Integer groupId, int position) {
        // Sets the same fields as insertColumn, including GROUP_ID, so a column can move to
        // another group or out of one with null. Called only for ids fetched from this template.
        dslContext.update(SHREDDING_TEMPLATE_COLUMNS)
                .set(SHREDDING_TEMPLATE_COLUMNS.GROUP_ID, groupId)
                .set(SHREDDING_TEMPLATE_COLUMNS.NAME, column.getName())
                .set(SHREDDING_TEMPLATE_COLUMNS.COLUMN_TYPE, column.getType())
                .set(SHREDDING_TEMPLATE_COLUMNS.HEADER_COLOR, headerColorOf(column))
                .set(SHREDDING_TEMPLATE_COLUMNS.POSITION, position)
                .set(SHREDDING_TEMPLATE_COLUMNS.WIDTH, column.getWidth())
                .set(SHREDDING_TEMPLATE_COLUMNS.NUMBER_FORMAT, column.getNumberFormat())
                .set(SHREDDING_TEMPLATE_COLUMNS.NUMBER_UNIT, column.getNumberUnit())
                .set(SHREDDING_TEMPLATE_COLUMNS.NUMBER_UNIT_POSITION, column.getNumberUnitPosition())
                .set(SHREDDING_TEMPLATE_COLUMNS.PINNED, column.isPinned())
                .set(SHREDDING_TEMPLATE_COLUMNS.REPEATABLE, column.isRepeatable())
                .set(SHREDDING_TEMPLATE_COLUMNS.RENAMABLE, column.isRenamable())
                .where(SHREDDING_TEMPLATE_COLUMNS.ID.eq(column.getId()))
                .execute();
        return column.getId();
    }

    private String headerColorOf(ShreddingTemplateLayout.Column column) {
        // Turns null into "", so HEADER_COLOR is never written as null from here.
        return column.getHeaderColor() == null ? "" : column.getHeaderColor();
    }

    // -- column values (delete + bulk insert) --

    private void replaceColumnValues(int columnId, List<ShreddingTemplateLayout.Value> values) {
        // The delete runs before the empty check, so an empty list still clears the column's old
        // values.
        dslContext.deleteFrom(SHREDDING_TEMPLATE_COLUMN_VALUES)
                .where(SHREDDING_TEMPLATE_COLUMN_VALUES.COLUMN_ID.eq(columnId))
                .execute();
        if (values.isEmpty()) {
            return;
        }
        // Builds one multi-row INSERT. Positions come from list order, so three values get
        // positions 0, 1 and 2.
        var insert = dslContext.insertInto(SHREDDING_TEMPLATE_COLUMN_VALUES,
                SHREDDING_TEMPLATE_COLUMN_VALUES.COLUMN_ID,
                SHREDDING_TEMPLATE_COLUMN_VALUES.VALUE,
                SHREDDING_TEMPLATE_COLUMN_VALUES.COLOR,
                SHREDDING_TEMPLATE_COLUMN_VALUES.POSITION);
        for (int position = 0; position < values.size(); position++) {
            ShreddingTemplateLayout.Value value = values.get(position);
            insert = insert.values(columnId, value.getValue(), value.getColor(), position);
        }
        insert.execute();
    }

    // ── hydration: shell rows + their groups/columns/values ───────────────────

    private List<ShreddingTemplateResponse> hydrate(Condition condition) {
        // Loads the template rows first, ordered by id. Their ids drive the child queries below.
        List<ShreddingTemplateResponse> templates = dslContext.selectFrom(SHREDDING_TEMPLATES)
                .where(condition)
                .orderBy(SHREDDING_TEMPLATES.ID.asc())
                .fetch()
                .map(this::toTemplate);

        // With nothing to hydrate it returns early, which also keeps the IN lists below from being
        // empty.
        if (templates.isEmpty()) {
            return templates;
        }

        List<Integer> templateIds = templates.stream().map(ShreddingTemplateResponse::getId).toList();
        Map<Integer, List<ShreddingTemplateResponse.Group>> groupsByTemplate = fetchGroups(templateIds);
        Map<Integer, List<ShreddingTemplateResponse.Column>> columnsByTemplate = fetchColumns(templateIds);

        for (ShreddingTemplateResponse template : templates) {
            // getOrDefault gives templates without groups or columns an empty list rather than
            // null.
            template.setGroups(groupsByTemplate.getOrDefault(template.getId(), new ArrayList<>()));
            template.setColumns(columnsByTemplate.getOrDefault(template.getId(), new ArrayList<>()));
        }
        return templates;
    }

    private Map<Integer, List<ShreddingTemplateResponse.Group>> fetchGroups(List<Integer> templateIds) {
        Map<Integer, List<ShreddingTemplateResponse.Group>> byTemplate = new HashMap<>();
        // Loads all templates' groups in one query. Rows arrive ordered by position, then id, so
        // appending keeps that order within each template.
        dslContext.selectFrom(SHREDDING_TEMPLATE_GROUPS)
                .where(SHREDDING_TEMPLATE_GROUPS.TEMPLATE_ID.in(templateIds))
                .orderBy(SHREDDING_TEMPLATE_GROUPS.POSITION.asc(), SHREDDING_TEMPLATE_GROUPS.ID.asc())
                .fetch()
                .forEach(row -> byTemplate
                        .computeIfAbsent(row.getTemplateId(), key -> new ArrayList<>())
                        .add(ShreddingTemplateResponse.Group.builder()
                                .id(row.getId())
                                .name(row.getName())
                                .color(row.getColor())
                                .position(row.getPosition())
                                .repeatable(row.getRepeatable())
                                .renamable(row.getRenamable())
                                .build()));
        return byTemplate;
    }

    private Map<Integer, List<ShreddingTemplateResponse.Column>> fetchColumns(List<Integer> templateIds) {
        Map<Integer, List<ShreddingTemplateResponse.Column>> byTemplate = new HashMap<>();
        Map<Integer, ShreddingTemplateResponse.Column> columnsById = new HashMap<>();

        // Loads all columns in one query, ordered like the groups. columnsById indexes them so the
        // values query can attach to the same objects that sit in byTemplate.
        dslContext.selectFrom(SHREDDING_TEMPLATE_COLUMNS)
                .where(SHREDDING_TEMPLATE_COLUMNS.TEMPLATE_ID.in(templateIds))
                .orderBy(SHREDDING_TEMPLATE_COLUMNS.POSITION.asc(), SHREDDING_TEMPLATE_COLUMNS.ID.asc())
                .fetch()
                .forEach(row -> {
                    ShreddingTemplateResponse.Column column = ShreddingTemplateResponse.Column.builder()
                            .id(row.getId())
                            .groupId(row.getGroupId())
                            .name(row.getName())
                            .type(row.getColumnType())
                            .headerColor(row.getHeaderColor())
                            .position(row.getPosition())
                            .width(row.getWidth())
                            .numberFormat(row.getNumberFormat())
                            .numberUnit(row.getNumberUnit())
                            .numberUnitPosition(row.getNumberUnitPosition())
                            .pinned(row.getPinned())
                            .repeatable(row.getRepeatable())
                            .renamable(row.getRenamable())
                            .formula(row.getFormulaExpr())
                            .build();
                    columnsById.put(column.getId(), column);
                    byTemplate
                            .computeIfAbsent(row.getTemplateId(), key -> new ArrayList<>())
                            .add(column);
                });

        // With no columns there are no values to look up, and the IN list would be empty.
        if (columnsById.isEmpty()) {
            return byTemplate;
        }

        // The IN filter ensures every value row belongs to a column loaded above, so the lookup
        // always finds one. Values are appended in position order.
        dslContext.selectFrom(SHREDDING_TEMPLATE_COLUMN_VALUES)
                .where(SHREDDING_TEMPLATE_COLUMN_VALUES.COLUMN_ID.in(columnsById.keySet()))
                .orderBy(SHREDDING_TEMPLATE_COLUMN_VALUES.POSITION.asc(), SHREDDING_TEMPLATE_COLUMN_VALUES.ID.asc())
                .fetch()
                .forEach(row -> columnsById.get(row.getColumnId()).getValues()
                        .add(ShreddingTemplateResponse.ColumnValue.builder()
                                .id(row.getId())
                                .value(row.getValue())
                                .color(row.getColor())
                                .position(row.getPosition())
                                .build()));

        return byTemplate;
    }

    private ShreddingTemplateResponse toTemplate(org.jooq.Record row) {
        // Maps the template row to the response, with groups and columns set later by hydrate.
        // LOCKED_BY is exposed only when LOCKED is true, and a null LOCKED counts as unlocked.
        return ShreddingTemplateResponse.builder()
                .id(row.get(SHREDDING_TEMPLATES.ID))
                .name(row.get(SHREDDING_TEMPLATES.NAME))
                .description(row.get(SHREDDING_TEMPLATES.DESCRIPTION))
                .isDefault(row.get(SHREDDING_TEMPLATES.IS_DEFAULT))
                .pageHidden(row.get(SHREDDING_TEMPLATES.PAGE_HIDDEN))
                .paraHidden(row.get(SHREDDING_TEMPLATES.PARA_HIDDEN))
                .pageWidth(row.get(SHREDDING_TEMPLATES.PAGE_WIDTH))
                .paraWidth(row.get(SHREDDING_TEMPLATES.PARA_WIDTH))
                .contentWidth(row.get(SHREDDING_TEMPLATES.CONTENT_WIDTH))
                .createdBy(row.get(SHREDDING_TEMPLATES.CREATED_BY))
                .createdAt(row.get(SHREDDING_TEMPLATES.CREATED_AT))
                .updatedBy(row.get(SHREDDING_TEMPLATES.UPDATED_BY))
                .updatedAt(row.get(SHREDDING_TEMPLATES.LAST_UPDATED))
                .lockedBy(Boolean.TRUE.equals(row.get(SHREDDING_TEMPLATES.LOCKED))
                        ? row.get(SHREDDING_TEMPLATES.LOCKED_BY)
                        : null)
                .build();
    }
}
