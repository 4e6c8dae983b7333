/*
 * Reads and writes the custom field values of a single entity, such as an opportunity or proposal.
 * A read loads the workspace's definitions for the entity type, then the entity's values, and
 * pairs them, giving one DTO per definition even when no value is set. A write resolves each
 * item's definition within the workspace and entity type, then upserts the value into the storage
 * chosen by the stored field type. It then logs one activity entry and returns the values read
 * afresh. All items in a request are written inside one transaction.
 */
package com.calvitra.customfields.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.customfields.domain.CustomFieldEntityType;
import com.calvitra.customfields.domain.CustomFieldType;
import com.calvitra.customfields.dto.CustomFieldValueDto;
import com.calvitra.customfields.dto.CustomFieldValueUpdateItem;
import com.calvitra.customfields.dto.UpdateCustomFieldValuesRequest;
import com.calvitra.customfields.exception.CustomFieldNotFoundException;
import com.calvitra.customfields.exception.InvalidLinkValueException;
import com.calvitra.customfields.repository.CustomFieldDefinitionRepository;
import com.calvitra.customfields.repository.CustomFieldValueRepository;

import java.net.URI;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Record;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional(rollbackFor = SQLException.class)
public class CustomFieldValueService {

    private final CustomFieldDefinitionRepository definitionRepository;
    private final CustomFieldValueRepository valueRepository;
    private final ActivityLogService activityLogService;

    public List<CustomFieldValueDto> getValues(
        int workspaceId,
        CustomFieldEntityType entityType,
        long entityId
    ) {
        List<Record> definitions = definitionRepository.findByWorkspaceAndEntityType(workspaceId, entityType);
        // With no definitions there is nothing to pair, so the value query is skipped.
        if (definitions.isEmpty()) return List.of();

        // Values are loaded by entity only. Any value whose definition is not in the list above is
        // never matched and so is left out of the result.
        List<Record> values = valueRepository.findByEntityTypeAndEntityId(entityType, entityId);

        // The result follows the order of the definitions as the repository returns them.
        return definitions.stream()
            .map(def -> buildValueDto(def, values, workspaceId))
            .toList();
    }

    public List<CustomFieldValueDto> updateValues(
        int workspaceId,
        CustomFieldEntityType entityType,
        long entityId,
        UpdateCustomFieldValuesRequest req,
        String changedBy
    ) {
        // Items are not validated as a batch. The first unknown definition or rejected link
        // throws, after the upserts for earlier items have already been issued.
        for (CustomFieldValueUpdateItem item : req.values()) {
            // Because the lookup is scoped, a definition id from another workspace or entity type
            // raises not-found.
            Record def = definitionRepository.findByIdAndWorkspace(item.fieldDefinitionId(), workspaceId, entityType)
                .orElseThrow(() -> new CustomFieldNotFoundException(item.fieldDefinitionId()));
            persist(def, entityType, entityId, item, workspaceId);
        }
        // A single aggregate activity entry per save.
        if (!req.values().isEmpty())
            recordActivity(entityType, entityId, workspaceId, changedBy);
        return getValues(workspaceId, entityType, entityId);
    }

    private void recordActivity(CustomFieldEntityType entityType, long entityId, int workspaceId, String actor) {
        ActivityConfig config = activityConfig(entityType);
        activityLogService.record(ActivityEvent.builder()
            .actor(actor)
            .workspace(workspaceId)
            .area(config.area())
            .subArea(config.subArea())
            .action(ActionType.UPDATE)
            .entity(config.activityEntityType(), entityId)
            .description(config.description().description())
            .build());
    }

    /**
     * The switch expression has no default, so a new CustomFieldEntityType constant will not
     * compile until a mapping is added here.
     */
    private static ActivityConfig activityConfig(CustomFieldEntityType entityType) {
        return switch (entityType) {
            case OPPORTUNITY -> new ActivityConfig(Area.BD_CAPTURE, SubArea.OPPORTUNITY_TRACKING,
                ActivityEntityType.OPPORTUNITY, ActivityEventDescription.BD_CAPTURE_OPPORTUNITY_TRACKING_CUSTOM_FIELDS_UPDATE);
            case PROPOSAL      -> new ActivityConfig(Area.PROPOSALS, SubArea.OVERVIEW,
                ActivityEntityType.PROPOSAL, ActivityEventDescription.PROPOSALS_CUSTOM_FIELDS_UPDATE);
            case CONTRACT      -> new ActivityConfig(Area.CONTRACTS, SubArea.MANAGEMENT,
                ActivityEntityType.CONTRACT, ActivityEventDescription.CONTRACTS_CUSTOM_FIELDS_UPDATE);
            case MISC_ANALYSIS -> new ActivityConfig(Area.MISC_ANALYSIS, SubArea.OVERVIEW,
                ActivityEntityType.MISC_ANALYSIS, ActivityEventDescription.MISC_ANALYSIS_CUSTOM_FIELDS_UPDATE);
        };
    }

    /**
     * Groups the four activity-log attributes that differ by entity type, so that recordActivity
     * can stay generic.
     */
    private record ActivityConfig(
        Area area,
        SubArea subArea,
        ActivityEntityType activityEntityType,
        ActivityEventDescription description
    ) {}

    private void persist(
        Record def,
        CustomFieldEntityType entityType,
        long entityId,
        CustomFieldValueUpdateItem item,
        int workspaceId
    ) {
        // The stored type, not the request, decides which item field is written. For example, a
        // numberValue sent for a TEXT field is ignored.
        CustomFieldType type = CustomFieldType.valueOf(def.get("field_type", String.class));
        switch (type) {
            case TEXT, LONG_TEXT -> valueRepository.upsertTextValue(
                def.get("id", Long.class),
                entityType, entityId, item.textValue()
            );
            case LINK -> {
                // A null text value skips the check and is passed to the upsert as is.
                if (item.textValue() != null && !isSafeUrl(item.textValue()))
                    throw new InvalidLinkValueException();
                valueRepository.upsertTextValue(
                    def.get("id", Long.class),
                    entityType, entityId, item.textValue()
                );
            }
            case NUMBER -> valueRepository.upsertNumberValue(
                def.get("id", Long.class),
                entityType, entityId, item.numberValue()
            );
            case DATE -> valueRepository.upsertDateValue(
                def.get("id", Long.class),
                entityType, entityId, item.dateValue()
            );
            case YES_NO -> valueRepository.upsertYesNoValue(
                def.get("id", Long.class),
                entityType, entityId, item.yesNoValue()
            );
            // A null selection list is sent as an empty list, so the repository always gets a
            // non-null list.
            case SINGLE_SELECT, MULTI_SELECT -> valueRepository.upsertSelectSelections(
                def.get("id", Long.class),
                entityType, entityId,
                item.selectedOptionIds() != null ? item.selectedOptionIds() : List.of()
            );
            // The person list gets the same null-to-empty handling, and the workspace id is passed
            // on as well.
            case PERSON -> valueRepository.upsertPersons(
                def.get("id", Long.class),
                entityType, entityId,
                item.personUserIds() != null ? item.personUserIds() : List.of(),
                workspaceId
            );
        }
    }

    // Accept http/https and scheme-less values; reject javascript:, data:, file:, etc.
    private static boolean isSafeUrl(String value) {
        try {
            String scheme = URI.create(value).getScheme();
            return scheme == null
                || "http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme);
        } catch (IllegalArgumentException e) {
            return false; // malformed URL → unsafe
        }
    }

    private CustomFieldValueDto buildValueDto(Record def, List<Record> values, int workspaceId) {
        // Builds one DTO for a definition from whichever loaded value row belongs to it, or an
        // all-null DTO when none does.
        long defId = def.get("id", Long.class);
        // This is a linear scan per definition, so the cost is definitions × values. The first
        // matching row wins.
        Optional<Record> matchingValue = values.stream()
            .filter(candidate -> defId == candidate.get("field_definition_id", Long.class))
            .findFirst();

        if (matchingValue.isEmpty())
            return new CustomFieldValueDto(defId, null, null, null, null, null, null);

        Record value = matchingValue.get();
        // The value row's id keys two more queries, for selected options and persons, and these
        // run only for fields that have a row.
        long valueId = value.get("id", Long.class);
        return new CustomFieldValueDto(
            defId,
            value.get("text_value", String.class),
            value.get("number_value", Long.class),
            value.get("date_value", LocalDate.class),
            value.get("yes_no_value", Boolean.class),
            valueRepository.findSelectedOptionIds(valueId),
            valueRepository.findPersons(valueId, workspaceId)
        );
    }
}
