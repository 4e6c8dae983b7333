/*
 * Manages the custom field definitions a workspace keeps for one entity type: listing them,
 * creating, updating, previewing a delete, deleting and reordering. Every public method runs in
 * one transaction. The repository returns jOOQ Records, and toDto turns each one into a DTO,
 * reading the field's select options as it does so. Update, preview and delete first look the
 * field up by id, workspace and entity type, so an id from another scope raises not-found. Reorder
 * locks the current ids, checks that the request lists each of them exactly once, and then writes
 * positions from zero upward.
 */
package com.calvitra.customfields.service;

import com.calvitra.customfields.domain.CustomFieldEntityType;
import com.calvitra.customfields.domain.CustomFieldType;
import com.calvitra.customfields.dto.CreateCustomFieldRequest;
import com.calvitra.customfields.dto.CustomFieldDefinitionDto;
import com.calvitra.customfields.dto.CustomFieldSelectOptionDto;
import com.calvitra.customfields.dto.DeleteFieldPreviewDto;
import com.calvitra.customfields.dto.UpdateCustomFieldRequest;
import com.calvitra.customfields.exception.CustomFieldNotFoundException;
import com.calvitra.customfields.exception.DuplicateCustomFieldNameException;
import com.calvitra.customfields.exception.InvalidCustomFieldOrderException;
import com.calvitra.customfields.repository.CustomFieldDefinitionRepository;

import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.Record;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring rolls back on unchecked exceptions by default. rollbackFor also rolls back when a checked
 * SQLException leaves any public method.
 */
@Service
@RequiredArgsConstructor
@Transactional(rollbackFor = SQLException.class)
public class CustomFieldDefinitionService {

    private final CustomFieldDefinitionRepository repository;

    /**
     * toDto makes one findSelectOptions call per definition, so listing N fields costs N option
     * queries on top of this one.
     */
    public List<CustomFieldDefinitionDto> getDefinitions(int workspaceId, CustomFieldEntityType entityType) {
        return repository.findByWorkspaceAndEntityType(workspaceId, entityType)
            .stream()
            .map(r -> toDto(r))
            .toList();
    }

    public CustomFieldDefinitionDto createDefinition(
        int workspaceId,
        CustomFieldEntityType entityType,
        CreateCustomFieldRequest req,
        String createdBy
    ) {
        // The duplicate check runs before anything is written, so a rejected create leaves no row
        // and uses up no order slot.
        if (repository.nameExists(workspaceId, entityType, req.name()))
            throw new DuplicateCustomFieldNameException(req.name(), entityType);

        // The new field goes at the position the repository hands out, which places it after the
        // existing fields.
        int nextOrder = repository.nextFieldOrder(workspaceId, entityType);
        Record rec = repository.insert(workspaceId, entityType, req, createdBy, nextOrder);
        // The generated id is the foreign key for the options rows. It is read from the inserted
        // record because the request does not carry one.
        long fieldId = rec.get("id", Long.class);

        // Options are stored only for the two select types. For any other type,
        // req.selectOptions() is ignored.
        if (hasSelectOptions(req.fieldType()))
            repository.insertSelectOptions(fieldId, req.selectOptions());

        // toDto reads the options back inside the same transaction, so the ones just inserted
        // appear in the result.
        return toDto(rec);
    }

    public CustomFieldDefinitionDto updateDefinition(
        int workspaceId,
        CustomFieldEntityType entityType,
        long fieldId,
        UpdateCustomFieldRequest req
    ) {
        Record existing = repository.findByIdAndWorkspace(fieldId, workspaceId, entityType)
            .orElseThrow(() -> new CustomFieldNotFoundException(fieldId));

        String existingName = existing.get("name", String.class);
        // The check is skipped when the name changes only in case. Renaming "Budget" to "BUDGET"
        // therefore does not collide with the field itself.
        if (!existingName.equalsIgnoreCase(req.name()) &&
            repository.nameExists(workspaceId, entityType, req.name()))
            throw new DuplicateCustomFieldNameException(req.name(), entityType);

        // The DTO is built from the updated record. Its options are read in toDto after the sync
        // below, so they show the synced list.
        Record updated = repository.update(fieldId, req);

        // The stored type decides whether options are synced. A null options list leaves the
        // existing options untouched, while an empty list is passed on to the sync.
        CustomFieldType existingType = CustomFieldType.valueOf(
            existing.get("field_type", String.class)
        );
        if (hasSelectOptions(existingType) && req.selectOptions() != null)
            repository.syncSelectOptions(fieldId, req.selectOptions());

        return toDto(updated);
    }

    public DeleteFieldPreviewDto previewDelete(int workspaceId, CustomFieldEntityType entityType, long fieldId) {
        // The lookup only enforces existence and scope; its result is discarded.
        repository.findByIdAndWorkspace(fieldId, workspaceId, entityType)
            .orElseThrow(() -> new CustomFieldNotFoundException(fieldId));
        int count = repository.countRecordsWithValues(fieldId);
        return new DeleteFieldPreviewDto(fieldId, count);
    }

    public void deleteDefinition(
        int workspaceId,
        CustomFieldEntityType entityType,
        long fieldId
    ) {
        Record existing = repository.findByIdAndWorkspace(fieldId, workspaceId, entityType)
            .orElseThrow(() -> new CustomFieldNotFoundException(fieldId));
        // The id comes from the scoped lookup, so only a field in this workspace and entity type
        // can be deleted.
        repository.delete(existing.get("id", Long.class));
    }

    public List<CustomFieldDefinitionDto> reorderDefinitions(
        int workspaceId,
        CustomFieldEntityType entityType,
        List<Long> fieldIds
    ) {
        if (!isEveryFieldExactlyOnce(workspaceId, entityType, fieldIds))
            throw new InvalidCustomFieldOrderException();
        // The list index becomes the stored order: [42, 7, 19] stores 42→0, 7→1 and 19→2.
        for (int i = 0; i < fieldIds.size(); i++)
            repository.setFieldOrder(workspaceId, entityType, fieldIds.get(i), i);
        // The full list is read again after the writes, so the caller sees the stored order.
        return getDefinitions(workspaceId, entityType);
    }

    /**
     * Returns true only when the request is a permutation of the current ids. With existing {7,
     * 19, 42}, the request [42, 7, 7] fails on size and [42, 7] fails on equality.
     */
    private boolean isEveryFieldExactlyOnce(int workspaceId, CustomFieldEntityType entityType, List<Long> fieldIds) {
        // Locks the existing field ids before comparing them with the requested order.
        Set<Long> existingIds = new HashSet<>(repository.lockFieldIdsForReorder(workspaceId, entityType));
        Set<Long> requestedIds = new HashSet<>(fieldIds);
        // The size comparison catches duplicates, because the set collapses them: [42, 7, 7]
        // becomes a set of 2 while the list has 3.
        return requestedIds.size() == fieldIds.size() && requestedIds.equals(existingIds);
    }

    private boolean hasSelectOptions(CustomFieldType type) {
        return type == CustomFieldType.SINGLE_SELECT || type == CustomFieldType.MULTI_SELECT;
    }

    private CustomFieldDefinitionDto toDto(Record r) {
        // When updated_at is null, the DTO gets the time of this call, so the timestamp in the
        // result is never null.
        List<Record> opts = repository.findSelectOptions(r.get("id", Long.class));
        OffsetDateTime updatedAt = r.get("updated_at", OffsetDateTime.class);
        return new CustomFieldDefinitionDto(
            r.get("id", Long.class),
            r.get("name", String.class),
            r.get("field_type", String.class),
            r.get("field_order", Integer.class),
            r.get("number_format", String.class),
            r.get("number_format_label", String.class),
            r.get("number_format_label_after", Boolean.class),
            opts.stream().map(o -> new CustomFieldSelectOptionDto(
                o.get("id", Long.class),
                o.get("name", String.class),
                o.get("color", String.class),
                o.get("option_order", Integer.class)
            )).toList(),
            r.get("created_by", String.class),
            updatedAt != null ? updatedAt.toInstant() : Instant.now()
        );
    }
}
