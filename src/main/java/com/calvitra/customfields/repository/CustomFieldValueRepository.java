/*
 * Stores and reads per-entity custom field values with jOOQ, keeping one custom_field_values row
 * per field definition and entity. A unique key over (field_definition_id, entity_id) is what the
 * upserts conflict on. Scalar values sit in typed columns of that row, while select and person
 * values live in child tables keyed by value_id. The multi-valued writers get the row id through
 * getOrCreateValueId, then delete and reinsert children. Rows from findByEntityTypeAndEntityId
 * supply the ids that findSelectedOptionIds and findPersons read.
 */
package com.calvitra.customfields.repository;

import com.calvitra.customfields.domain.CustomFieldEntityType;
import com.calvitra.customfields.dto.PersonValueDto;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.springframework.stereotype.Repository;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.table;

@Repository
@RequiredArgsConstructor
public class CustomFieldValueRepository {

    private final DSLContext dsl;

    // Upserts a text value.
    public void upsertTextValue(long fieldId, CustomFieldEntityType entityType, long entityId, String value) {
        // On conflict only text_value is replaced, and the other typed columns keep their values.
        // A null value clears the text but leaves the row in place.
        dsl.execute("""
            INSERT INTO custom_field_values (field_definition_id, entity_type, entity_id, text_value)
            VALUES (?, ?, ?, ?)
            ON CONFLICT (field_definition_id, entity_id) DO UPDATE SET text_value = EXCLUDED.text_value
            """, fieldId, entityType.name(), entityId, value);
    }

    // Upserts a numeric value.
    public void upsertNumberValue(long fieldId, CustomFieldEntityType entityType, long entityId, Long value) {
        dsl.execute("""
            INSERT INTO custom_field_values (field_definition_id, entity_type, entity_id, number_value)
            VALUES (?, ?, ?, ?)
            ON CONFLICT (field_definition_id, entity_id) DO UPDATE SET number_value = EXCLUDED.number_value
            """, fieldId, entityType.name(), entityId, value);
    }

    // Upserts a date value.
    public void upsertDateValue(long fieldId, CustomFieldEntityType entityType, long entityId, LocalDate value) {
        dsl.execute("""
            INSERT INTO custom_field_values (field_definition_id, entity_type, entity_id, date_value)
            VALUES (?, ?, ?, ?)
            ON CONFLICT (field_definition_id, entity_id) DO UPDATE SET date_value = EXCLUDED.date_value
            """, fieldId, entityType.name(), entityId, value);
    }

    // Upserts a yes/no value.
    public void upsertYesNoValue(long fieldId, CustomFieldEntityType entityType, long entityId, Boolean value) {
        dsl.execute("""
            INSERT INTO custom_field_values (field_definition_id, entity_type, entity_id, yes_no_value)
            VALUES (?, ?, ?, ?)
            ON CONFLICT (field_definition_id, entity_id) DO UPDATE SET yes_no_value = EXCLUDED.yes_no_value
            """, fieldId, entityType.name(), entityId, value);
    }

    // Replaces all option selections for a field on an entity, clearing prior rows first.
    public void upsertSelectSelections(long fieldId, CustomFieldEntityType entityType, long entityId, List<Long> optionIds) {
        // The value row must exist before child rows can reference its id.
        long valueId = getOrCreateValueId(fieldId, entityType, entityId);
        // Clear existing selections before inserting the new set.
        dsl.deleteFrom(table("custom_field_value_selections"))
            .where(field("value_id").eq(valueId))
            .execute();
        // Each id is inserted separately, and ON CONFLICT DO NOTHING absorbs repeats such as [3,
        // 3], leaving one row. An empty list leaves the value with no selections.
        for (Long optionId : optionIds) {
            dsl.execute("""
                INSERT INTO custom_field_value_selections (value_id, option_id) VALUES (?, ?)
                ON CONFLICT DO NOTHING
                """, valueId, optionId);
        }
    }

    // Replaces all person assignments for a field on an entity, scoped to users that belong to this workspace.
    public void upsertPersons(long fieldId, CustomFieldEntityType entityType, long entityId,
                              List<Integer> userIds, int workspaceId) {
        // Same pattern as selections: the parent row first, then a full replace of its children.
        long valueId = getOrCreateValueId(fieldId, entityType, entityId);
        // Clear existing assignments before inserting the new set of workspace-scoped users.
        dsl.deleteFrom(table("custom_field_value_persons"))
            .where(field("value_id").eq(valueId))
            .execute();
        // Returning after the delete means an empty list clears all assignments. It also keeps the
        // IN query from running with no ids.
        if (userIds.isEmpty()) return;
        // Guard against assigning users from other workspaces.
        List<Integer> validIds = dsl.select(field("id", Integer.class))
            .from(table("workspace_users"))
            .where(field("id").in(userIds))
            .and(field("workspace_id").eq(workspaceId))
            .fetch(field("id", Integer.class));
        // Requested ids that are unknown or belong to another workspace are dropped without error.
        // Only the ids that pass the filter are inserted.
        for (Integer userId : validIds) {
            dsl.execute("""
                INSERT INTO custom_field_value_persons (value_id, user_id) VALUES (?, ?)
                ON CONFLICT DO NOTHING
                """, valueId, userId);
        }
    }

    // Fetches all value rows for a single entity.
    public List<Record> findByEntityTypeAndEntityId(CustomFieldEntityType entityType, long entityId) {
        // Not scoped to a workspace. Includes rows whose typed columns are all null, such as rows
        // created only to hold selections or persons.
        return dsl.selectFrom(table("custom_field_values"))
            .where(field("entity_type").eq(entityType.name()))
            .and(field("entity_id").eq(entityId))
            .fetch();
    }

    // Returns the option IDs selected for a single value row.
    public List<Long> findSelectedOptionIds(long valueId) {
        // No ordering is applied, so the ids come back in whatever order the database returns.
        return dsl.select(field("option_id", Long.class))
            .from(table("custom_field_value_selections"))
            .where(field("value_id").eq(valueId))
            .fetch(field("option_id", Long.class));
    }

    // Returns person assignments for a value row. User details are only joined for users in the supplied
    // workspaceId via a LEFT JOIN; other assigned users come back without a name.
    // display_name is built as first_name + last_name; falls back to user_name when both are absent.
    // active is true when the user holds the 'user' role, false otherwise.
    public List<PersonValueDto> findPersons(long valueId, int workspaceId) {
        String sql = """
            SELECT cvp.user_id,
                   wu.user_name,
                   u.first_name,
                   u.last_name,
                   EXISTS (
                       SELECT 1 FROM user_roles ur
                       JOIN roles r ON r.role_id = ur.role_id
                       WHERE ur.workspace_user_id = cvp.user_id
                       AND r.role_name = 'user'
                   ) AS active
            FROM custom_field_value_persons cvp
            LEFT JOIN workspace_users wu ON wu.id = cvp.user_id AND wu.workspace_id = ?
            LEFT JOIN users u ON u.user_name = wu.user_name
            WHERE cvp.value_id = ?
            """;

        // Bind values follow the placeholders in order: workspaceId for the join, then valueId for
        // the WHERE. The role check reads cvp.user_id directly, so active is computed even for
        // users the join leaves without details.
        return dsl.fetch(sql, workspaceId, valueId)
            .map(r -> {
                String firstName = r.get("first_name", String.class);
                String lastName  = r.get("last_name",  String.class);
                String userName  = r.get("user_name",  String.class);

                // Null or blank parts are dropped and the rest trimmed. So (" Ann ", null) gives
                // "Ann", ("Ann", "Lee") gives "Ann Lee", and two missing parts give an empty
                // string.
                String displayName = Stream.of(firstName, lastName)
                    .filter(p -> p != null && !p.isBlank())
                    .map(String::trim)
                    .collect(Collectors.joining(" "));
                // userName is null when the LEFT JOIN found no workspace user, and in that case
                // displayName stays empty.
                if (displayName.isBlank() && userName != null) displayName = userName;

                // A blank name becomes null rather than an empty string. Boolean.TRUE.equals maps
                // a null active column to false.
                return new PersonValueDto(
                    r.get("user_id", Integer.class),
                    displayName.isBlank() ? null : displayName,
                    Boolean.TRUE.equals(r.get("active", Boolean.class))
                );
            });
    }

    // Finds an existing value row by field and entity, or inserts a new one, and returns its id.
    // Uses INSERT ... ON CONFLICT DO NOTHING followed by a SELECT.
    private long getOrCreateValueId(long fieldId, CustomFieldEntityType entityType, long entityId) {
        // DO NOTHING leaves an existing row and its typed values untouched. The SELECT below then
        // finds either the new row or the existing one.
        dsl.execute("""
            INSERT INTO custom_field_values (field_definition_id, entity_type, entity_id)
            VALUES (?, ?, ?)
            ON CONFLICT (field_definition_id, entity_id) DO NOTHING
            """, fieldId, entityType.name(), entityId);
        // The lookup uses the same two columns as the conflict key and ignores entity_type. The
        // insert above guarantees a row, so unboxing into long has a value.
        return dsl.select(field("id", Long.class))
            .from(table("custom_field_values"))
            .where(field("field_definition_id").eq(fieldId))
            .and(field("entity_id").eq(entityId))
            .fetchOne(field("id", Long.class));
    }
}
