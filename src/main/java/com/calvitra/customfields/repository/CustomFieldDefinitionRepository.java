/*
 * Runs all SQL for custom field definitions and their select options through a jOOQ DSLContext,
 * naming tables and columns as plain strings and returning raw Records for callers to map.
 * Workspace id and entity type together scope name uniqueness, display order and the reorder lock.
 * insert takes its position from nextFieldOrder, and its returned id is what insertSelectOptions
 * needs. Row locks from lockFieldIdsForReorder last only until the surrounding transaction ends,
 * so setFieldOrder calls they should cover must run in that transaction.
 */
package com.calvitra.customfields.repository;

import com.calvitra.customfields.domain.CustomFieldEntityType;
import com.calvitra.customfields.dto.CreateCustomFieldRequest;
import com.calvitra.customfields.dto.CreateSelectOptionRequest;
import com.calvitra.customfields.dto.UpdateCustomFieldRequest;
import com.calvitra.customfields.dto.UpdateSelectOptionRequest;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.springframework.stereotype.Repository;

import static org.jooq.impl.DSL.coalesce;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.max;
import static org.jooq.impl.DSL.selectOne;
import static org.jooq.impl.DSL.table;

@Repository
@RequiredArgsConstructor
public class CustomFieldDefinitionRepository {

    private final DSLContext dsl;

    // Returns true if a field with the same normalised name already exists in this workspace + entity type.
    public boolean nameExists(int workspaceId, CustomFieldEntityType entityType, String name) {
        // Lowercases and removes every whitespace run, so "Due Date", "due  date" and "DueDate"
        // all become "duedate". The SQL expression below must normalise stored names the same way,
        // or matches are missed.
        String normalised = name.toLowerCase().replaceAll("\\s+", "");
        // The Java literal produces \s+ in the SQL text, and the 'g' flag replaces every run,
        // mirroring replaceAll. Only the normalised input is sent as a bind value.
        return dsl.fetchExists(
            selectOne().from(table("custom_field_definitions"))
                .where(field("workspace_id").eq(workspaceId))
                .and(field("entity_type").eq(entityType.name()))
                .and(field("lower(regexp_replace(name, '\\s+', '', 'g'))").eq(normalised))
        );
    }

    // Inserts a new field definition row and returns the inserted record.
    public Record insert(int workspaceId, CustomFieldEntityType entityType,
                         CreateCustomFieldRequest req, String createdBy, int nextOrder) {
        // RETURNING hands back the columns not set here, such as id and created_at, in the same
        // round trip. A null numberFormat is stored as NULL instead of calling name() on it.
        return dsl.insertInto(table("custom_field_definitions"))
            .set(field("workspace_id"), workspaceId)
            .set(field("entity_type"), entityType.name())
            .set(field("name"), req.name())
            .set(field("field_type"), req.fieldType().name())
            .set(field("field_order"), nextOrder)
            .set(field("number_format"), req.numberFormat() != null ? req.numberFormat().name() : null)
            .set(field("number_format_label"), req.numberFormatLabel())
            .set(field("number_format_label_after"), req.numberFormatLabelAfter())
            .set(field("created_by"), createdBy)
            .returning(
                field("id"), field("name"), field("field_type"), field("field_order"),
                field("number_format"), field("number_format_label"), field("number_format_label_after"),
                field("created_by"), field("created_at"), field("updated_at"))
            .fetchOne();
    }

    // Updates the name and number format display options on an existing field definition.
    public Record update(long fieldId, UpdateCustomFieldRequest req) {
        // Overwrites all four display columns, so a null numberFormat or label in the request
        // clears the stored value rather than keeping it. field_type and field_order are left
        // alone. fetchOne yields null when no row has this id, and updated_at uses the
        // application's clock.
        return dsl.update(table("custom_field_definitions"))
            .set(field("name"), req.name())
            .set(field("number_format"), req.numberFormat() != null ? req.numberFormat().name() : null)
            .set(field("number_format_label"), req.numberFormatLabel())
            .set(field("number_format_label_after"), req.numberFormatLabelAfter())
            .set(field("updated_at"), OffsetDateTime.now())
            .where(field("id").eq(fieldId))
            .returning(
                field("id"), field("name"), field("field_type"), field("field_order"),
                field("number_format"), field("number_format_label"), field("number_format_label_after"),
                field("created_by"), field("created_at"), field("updated_at"))
            .fetchOne();
    }

    // Sets the display order position for a single field.
    public void setFieldOrder(int workspaceId, CustomFieldEntityType entityType, long fieldId, int order) {
        // Matching on workspace and entity type as well as id means an id from another scope
        // changes no row, and the affected-row count is discarded.
        dsl.update(table("custom_field_definitions"))
            .set(field("field_order"), order)
            .where(field("id").eq(fieldId))
            .and(field("workspace_id").eq(workspaceId))
            .and(field("entity_type").eq(entityType.name()))
            .execute();
    }

    // Locks the field rows (SELECT ... FOR UPDATE) and returns their IDs for reordering.
    public List<Long> lockFieldIdsForReorder(int workspaceId, CustomFieldEntityType entityType) {
        // Sorting by id makes every caller lock rows in the same sequence, so two concurrent
        // reorders of one scope cannot deadlock. The ids also give the caller the full set to
        // check a requested order against.
        return dsl.select(field("id", Long.class))
            .from(table("custom_field_definitions"))
            .where(field("workspace_id").eq(workspaceId))
            .and(field("entity_type").eq(entityType.name()))
            .orderBy(field("id").asc())
            .forUpdate()
            .fetch(field("id", Long.class));
    }

    // Returns the next available field_order value for a new field (max + 1, or 0 if none exist).
    public int nextFieldOrder(int workspaceId, CustomFieldEntityType entityType) {
        // The max over an empty scope is NULL, and COALESCE turns it into -1, so adding 1 gives 0.
        // With orders 0, 1 and 4 present, the result is 5, and gaps are not filled.
        return dsl.select(coalesce(max(field("field_order", Integer.class)), -1).plus(1))
            .from(table("custom_field_definitions"))
            .where(field("workspace_id").eq(workspaceId))
            .and(field("entity_type").eq(entityType.name()))
            .fetchOne(0, Integer.class);
    }

    // Fetches all field definitions for a workspace and entity type, ordered by field_order then id.
    public List<Record> findByWorkspaceAndEntityType(int workspaceId, CustomFieldEntityType entityType) {
        // Ties on field_order fall back to id, so two fields both at position 0 come back lowest
        // id first.
        return dsl.selectFrom(table("custom_field_definitions"))
            .where(field("workspace_id").eq(workspaceId))
            .and(field("entity_type").eq(entityType.name()))
            .orderBy(field("field_order").asc(), field("id").asc())
            .fetch();
    }

    // Fetches a single field definition by id. Returns empty if not found.
    public Optional<Record> findById(long fieldId) {
        // Matches on id alone, with no workspace or entity-type check, unlike
        // findByIdAndWorkspace.
        return dsl.selectFrom(table("custom_field_definitions"))
            .where(field("id").eq(fieldId))
            .fetchOptional();
    }

    // Fetches a field definition scoped to a specific workspace and entity type. Returns empty if no match.
    public Optional<Record> findByIdAndWorkspace(long fieldId, int workspaceId, CustomFieldEntityType entityType) {
        // A field from another workspace or entity type yields empty, so callers see it exactly as
        // a missing id.
        return dsl.selectFrom(table("custom_field_definitions"))
            .where(field("id").eq(fieldId))
            .and(field("workspace_id").eq(workspaceId))
            .and(field("entity_type").eq(entityType.name()))
            .fetchOptional();
    }

    // Returns the number of records that have a value stored for this field.
    public int countRecordsWithValues(long fieldDefinitionId) {
        // A value row counts only when a typed column is set or it has a selection or person
        // child. Rows left empty by getOrCreateValueId or by cleared selections are therefore
        // ignored. The ::int cast lets the bigint COUNT be read as Integer.
        return dsl.fetchOne("""
            SELECT COUNT(*)::int FROM custom_field_values cfv
            WHERE cfv.field_definition_id = ?
            AND (
                cfv.text_value IS NOT NULL
                OR cfv.number_value IS NOT NULL
                OR cfv.date_value IS NOT NULL
                OR cfv.yes_no_value IS NOT NULL
                OR EXISTS (SELECT 1 FROM custom_field_value_selections WHERE value_id = cfv.id)
                OR EXISTS (SELECT 1 FROM custom_field_value_persons WHERE value_id = cfv.id)
            )
            """, fieldDefinitionId).get(0, Integer.class);
    }

    // Deletes a field definition.
    public void delete(long fieldId) {
        dsl.deleteFrom(table("custom_field_definitions"))
            .where(field("id").eq(fieldId))
            .execute();
    }

    // Fetches select options for a field, ordered by option_order.
    public List<Record> findSelectOptions(long fieldDefinitionId) {
        return dsl.selectFrom(table("custom_field_select_options"))
            .where(field("field_definition_id").eq(fieldDefinitionId))
            .orderBy(field("option_order").asc())
            .fetch();
    }

    // Inserts a list of select options with their list-position as option_order.
    public void insertSelectOptions(long fieldDefinitionId, List<CreateSelectOptionRequest> options) {
        // Null or empty lists insert nothing. Each option gets its own INSERT with its list index
        // as option_order, so three options get 0, 1 and 2.
        if (options == null || options.isEmpty()) return;
        for (int i = 0; i < options.size(); i++) {
            CreateSelectOptionRequest opt = options.get(i);
            dsl.insertInto(table("custom_field_select_options"))
                .set(field("field_definition_id"), fieldDefinitionId)
                .set(field("name"), opt.name())
                .set(field("color"), opt.color())
                .set(field("option_order"), i)
                .execute();
        }
    }

    // Syncs select options for an existing field: updates rows that have a matching existing id, inserts the rest, and deletes rows not in the list.
    public void syncSelectOptions(long fieldDefinitionId, List<UpdateSelectOptionRequest> options) {
        // Loading this field's own option ids first means an id from another field, or one already
        // gone, is inserted as a new row. Without this, the update by id alone would change
        // someone else's row.
        List<Long> existingIds = dsl.select(field("id", Long.class))
            .from(table("custom_field_select_options"))
            .where(field("field_definition_id").eq(fieldDefinitionId))
            .fetch(field("id", Long.class));

        Set<Long> keptIds = new HashSet<>();

        for (int i = 0; i < options.size(); i++) {
            UpdateSelectOptionRequest opt = options.get(i);
            // If the request repeats an existing id, that row is updated twice and keeps the later
            // name, color and position.
            if (opt.id() != null && existingIds.contains(opt.id())) {
                // Update existing option.
                dsl.update(table("custom_field_select_options"))
                    .set(field("name"), opt.name())
                    .set(field("color"), opt.color())
                    .set(field("option_order"), i)
                    .where(field("id").eq(opt.id()))
                    .execute();
                // Only updated ids are kept. Rows inserted in this call were never in existingIds,
                // so the delete below cannot touch them.
                keptIds.add(opt.id());
            } else {
                // Insert new option.
                dsl.insertInto(table("custom_field_select_options"))
                    .set(field("field_definition_id"), fieldDefinitionId)
                    .set(field("name"), opt.name())
                    .set(field("color"), opt.color())
                    .set(field("option_order"), i)
                    .execute();
            }
        }

        // Delete any previously existing options that were not included in the request.
        List<Long> toDelete = existingIds.stream()
            .filter(id -> !keptIds.contains(id))
            .toList();

        // The guard avoids a delete with an empty IN list. An empty request list puts every
        // existing id into toDelete, which removes all of the field's options.
        if (!toDelete.isEmpty()) {
            dsl.deleteFrom(table("custom_field_select_options"))
                .where(field("id").in(toDelete))
                .execute();
        }
    }
}
