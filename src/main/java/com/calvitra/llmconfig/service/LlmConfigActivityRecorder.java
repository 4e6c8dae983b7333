/*
 * Turns AI configuration edits into ActivityLogService entries, all under Area.SYSTEM and
 * SubArea.AI_CONFIGURATION. Provider add, update and delete use the connection id as entity id;
 * assignment and switch events use the feature's public name, or "collections", with metadata
 * naming the capability by display name and key. Updates diff two ProviderDetails field by field,
 * treating blank as absent, and write nothing when no field changed and no credential was
 * replaced. Credentials never reach metadata or descriptions: only a boolean and a fixed label say
 * one was replaced.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.documentstore.db.tables.pojos.LlmConnection;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.model.LlmModality;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Composes the activity log entries for the AI configuration: providers, feature assignments and
 * capability switches.
 */
@Component
@RequiredArgsConstructor
public class LlmConfigActivityRecorder {

    /**
     * The {@code entityId} written for the collections capability, which is not an
     * {@link LlmFeature} value.
     */
    public static final String COLLECTIONS_CAPABILITY = "collections";

    /** The row's display name. */
    private static final String COLLECTIONS_NAME = "RAG - Collection and Document Analysis";

    /**
     * Appended only to the description's field list, never to the "changes" metadata, so no value
     * for the credential is recorded.
     */
    private static final String CREDENTIAL_LABEL = "Credential";

    private static final String CAPABILITY_KEY = "capability";

    private static final String TO_PROVIDER_KEY = "toProvider";

    /**
     * Every entry goes through this service, one record call per entry.
     */
    private final ActivityLogService activityLogService;

    /**
     * A provider was added. Metadata carries the provider's name, framework, model and type —
     * never the credential.
     */
    public void providerAdded(String actor, long connectionId, ProviderDetails provider) {
        // LinkedHashMap keeps insertion order, so metadata keys are stored in the order they are
        // put here.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("name", provider.name());
        metadata.put("framework", provider.framework());
        metadata.put("model", provider.model());
        metadata.put("type", provider.type());

        record(
                actor,
                ActionType.CREATE,
                ActivityEntityType.LLM_CONNECTION,
                connectionId,
                ActivityEventDescription.SYSTEM_AI_CONFIGURATION_PROVIDER_CREATE.format(provider.name()),
                metadata);
    }

    /**
     * Records the fields that actually changed. A save that changed nothing is no entry at all.
     *
     * <p>{@code credentialReplaced} is carried separately because the credential is never compared.
     */
    public void providerChanged(
            String actor, long connectionId, ProviderDetails before, ProviderDetails after,
            boolean credentialReplaced) {
        List<FieldChange> changes = changesBetween(before, after);
        // Example: a before endpoint of null and an after endpoint of "" normalise to the same
        // value, so with credentialReplaced false nothing is recorded at all.
        if (changes.isEmpty() && !credentialReplaced) {
            return;
        }

        // Copied into an ArrayList because Stream.toList returns an unmodifiable list and the
        // credential label may be appended.
        List<String> changedFields = new ArrayList<>(
                changes.stream().map(FieldChange::field).toList());
        // Example: a changed model plus a replaced credential gives the field list "Model,
        // Credential" in the description.
        if (credentialReplaced) {
            changedFields.add(CREDENTIAL_LABEL);
        }

        Map<String, Object> metadata = new LinkedHashMap<>();
        // The after name is used, so a rename is logged under the new name; the old one appears in
        // the changes.
        metadata.put("name", after.name());
        // The change list is already secret-free: the credential contributes only presence, never
        // a value.
        metadata.put("changes", changes);
        metadata.put("credentialReplaced", credentialReplaced);

        record(
                actor,
                ActionType.UPDATE,
                ActivityEntityType.LLM_CONNECTION,
                connectionId,
                ActivityEventDescription.SYSTEM_AI_CONFIGURATION_PROVIDER_UPDATE.format(
                        after.name(), String.join(", ", changedFields)),
                metadata);
    }

    /**
     * Only the name is recorded; the connection's other details are not passed in.
     */
    public void providerRemoved(String actor, long connectionId, String name) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("name", name);

        record(
                actor,
                ActionType.DELETE,
                ActivityEntityType.LLM_CONNECTION,
                connectionId,
                ActivityEventDescription.SYSTEM_AI_CONFIGURATION_PROVIDER_DELETE.format(name),
                metadata);
    }

    /**
     * Records one feature's provider and switch across a save. A change of provider and a change
     * of switch are recorded as separate entries.
     */
    public void assignmentChanged(
            String actor, LlmFeature feature, Assignment before, Assignment after) {
        // Computed once and shared by both possible entries; the entity id for both is the
        // feature's public name.
        String capability = capabilityName(feature);

        // Objects.equals is needed because connection ids are boxed Longs that are null when
        // unassigned; != would compare references.
        if (!Objects.equals(before.connectionId(), after.connectionId())) {
            recordProviderChange(actor, feature.getPublicName(), capability, before, after);
        }

        // A save that both assigns a provider and turns the switch on therefore writes two
        // entries, the provider change first.
        if (before.enabled() != after.enabled()) {
            recordSwitch(actor, feature.getPublicName(), capability, after.enabled());
        }
    }

    /** Records a capability turning on or off on its own. */
    public void capabilitySwitched(String actor, LlmFeature feature, boolean enabled) {
        recordSwitch(actor, feature.getPublicName(), capabilityName(feature), enabled);
    }

    /**
     * As {@link #capabilitySwitched(String, LlmFeature, boolean)}, but scoped to a workspace.
     */
    public void capabilitySwitched(String actor, LlmFeature feature, boolean enabled, int workspaceId) {
        // Builds the event itself because record has no workspace parameter; otherwise the action,
        // description, entity and metadata match recordSwitch.
        ActivityEventDescription description = enabled
                ? ActivityEventDescription.SYSTEM_AI_CONFIGURATION_ACTIVATE
                : ActivityEventDescription.SYSTEM_AI_CONFIGURATION_DEACTIVATE;

        activityLogService.record(ActivityEvent.builder()
                .actor(actor)
                .workspace(workspaceId)
                .area(Area.SYSTEM)
                .subArea(SubArea.AI_CONFIGURATION)
                .action(enabled ? ActionType.ACTIVATE : ActionType.DEACTIVATE)
                .description(description.format(capabilityName(feature)))
                .entity(ActivityEntityType.LLM_FEATURE_ASSIGNMENT, feature.getPublicName())
                .metadata(capabilityMetadata(feature.getPublicName(), capabilityName(feature)))
                .build());
    }

    /** Records the {@link #COLLECTIONS_CAPABILITY} switch turning on or off. */
    public void collectionsSwitched(String actor, boolean enabled) {
        // The key and display name are fixed constants here, since collections has no LlmFeature
        // and so no capabilityName case.
        recordSwitch(actor, COLLECTIONS_CAPABILITY, COLLECTIONS_NAME, enabled);
    }

    /**
     * A provider gained, changed, or lost its assignment under this feature: recorded as an
     * unassign when no provider remains, else as an assign or a reassignment.
     */
    private void recordProviderChange(
            String actor, String capabilityKey, String capability, Assignment before, Assignment after) {
        Map<String, Object> metadata = capabilityMetadata(capabilityKey, capability);

        // No provider after the save means an unassign carrying only fromProvider; this branch is
        // reached only when the ids differ, so before had a provider.
        if (after.connectionId() == null) {
            metadata.put("fromProvider", before.providerName());
            record(
                    actor,
                    ActionType.UNASSIGN,
                    ActivityEntityType.LLM_FEATURE_ASSIGNMENT,
                    capabilityKey,
                    ActivityEventDescription.SYSTEM_AI_CONFIGURATION_UNASSIGN.format(capability, before.providerName()),
                    metadata);
            return;
        }

        // On a first assignment from Assignment.NONE, fromProvider is stored as null alongside
        // toProvider.
        metadata.put("fromProvider", before.providerName());
        metadata.put(TO_PROVIDER_KEY, after.providerName());

        // Example: before (null, null, false) and after (7, "P1", true) gives the assign
        // description; before (3, "P0", true) and after (7, "P1", true) gives the reassign one.
        // Both record ActionType.ASSIGN.
        String description = before.connectionId() == null
                ? ActivityEventDescription.SYSTEM_AI_CONFIGURATION_ASSIGN.format(capability, after.providerName())
                : ActivityEventDescription.SYSTEM_AI_CONFIGURATION_REASSIGN.format(
                        capability, before.providerName(), after.providerName());

        record(
                actor,
                ActionType.ASSIGN,
                ActivityEntityType.LLM_FEATURE_ASSIGNMENT,
                capabilityKey,
                description,
                metadata);
    }

    private void recordSwitch(String actor, String capabilityKey, String capability, boolean enabled) {
        ActivityEventDescription description = enabled
                ? ActivityEventDescription.SYSTEM_AI_CONFIGURATION_ACTIVATE
                : ActivityEventDescription.SYSTEM_AI_CONFIGURATION_DEACTIVATE;

        record(
                actor,
                enabled ? ActionType.ACTIVATE : ActionType.DEACTIVATE,
                ActivityEntityType.LLM_FEATURE_ASSIGNMENT,
                capabilityKey,
                description.format(capability),
                capabilityMetadata(capabilityKey, capability));
    }

    /** Metadata naming the capability by its display name and its key. */
    private static Map<String, Object> capabilityMetadata(String capabilityKey, String capability) {
        // A fresh mutable map on each call, so recordProviderChange can add its from and to keys.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("name", capability);
        metadata.put(CAPABILITY_KEY, capabilityKey);
        return metadata;
    }

    /** The display name of a capability in the activity log. */
    private static String capabilityName(LlmFeature feature) {
        // A switch expression over the enum without a default must cover every constant, so adding
        // an LlmFeature without a case here fails to compile.
        return switch (feature) {
            case VISI_CHAT -> "Visi";
            case PROPOSAL_OUTLINE -> "Outline Generation";
            case TECHNICAL_ALIGNMENT -> "Technical Alignment";
            case VISI_EVERYWHERE -> "Visi Everywhere";
            case IMAGE_GENERATION -> "Image Generation";
        };
    }

    /**
     * The fields that differ between two sets of provider details. The credential is not among
     * them and is never compared.
     */
    private static List<FieldChange> changesBetween(ProviderDetails before, ProviderDetails after) {
        // The order of these calls sets the order of field names in the update description and in
        // the changes list.
        List<FieldChange> changes = new ArrayList<>();
        addIfChanged(changes, "Name", before.name(), after.name());
        addIfChanged(changes, "Framework", before.framework(), after.framework());
        addIfChanged(changes, "Endpoint", before.endpoint(), after.endpoint());
        addIfChanged(changes, "Model", before.model(), after.model());
        addIfChanged(changes, "Region", before.region(), after.region());
        addIfChanged(changes, "Authentication Method", before.authMethod(), after.authMethod());
        addIfChanged(changes, "Type", before.type(), after.type());
        return changes;
    }

    // Absent and blank are one state, so null and "" are not a change; the recorded from/to are
    // the normalised values.
    private static void addIfChanged(List<FieldChange> changes, String field, String from, String to) {
        // Example: from "  " and to null both normalise to null, so no change; from "m1" to " "
        // records a change from "m1" to null.
        String normalisedFrom = blankToNull(from);
        String normalisedTo = blankToNull(to);
        if (!Objects.equals(normalisedFrom, normalisedTo)) {
            changes.add(new FieldChange(field, normalisedFrom, normalisedTo));
        }
    }

    private static String blankToNull(String value) {
        // isBlank also treats whitespace-only strings as blank.
        return value == null || value.isBlank() ? null : value;
    }

    private void record(
            String actor,
            ActionType action,
            ActivityEntityType entityType,
            Object entityId,
            String description,
            Map<String, Object> metadata) {
        // Entries built here carry no workspace; only the workspace overload of capabilitySwitched
        // sets one.
        activityLogService.record(ActivityEvent.builder()
                .actor(actor)
                .area(Area.SYSTEM)
                .subArea(SubArea.AI_CONFIGURATION)
                .action(action)
                .description(description)
                .entity(entityType, entityId)
                .metadata(metadata)
                .build());
    }

    /** The configuration parts of a provider, in the form the activity log carries them: secret-free. */
    public record ProviderDetails(
            String name, String framework, String endpoint, String model, String region, String authMethod, String type) {

        /** The details of a stored connection. Its modality is what the entry calls the type. */
        public static ProviderDetails of(LlmConnection connection) {
            // The stored modality string is parsed by LlmModality.fromStored and then labelled;
            // the other fields are copied as stored.
            return new ProviderDetails(
                    connection.getName(),
                    connection.getFramework(),
                    connection.getEndpoint(),
                    connection.getModel(),
                    connection.getRegion(),
                    connection.getAuthMethod(),
                    typeLabel(LlmModality.fromStored(connection.getModality())));
        }

        private static String typeLabel(LlmModality modality) {
            // Exhaustive over LlmModality, so a new modality without a label fails to compile.
            return switch (modality) {
                case TEXT -> "Text";
                case IMAGE -> "Image";
            };
        }
    }

    /** A feature's provider, and whether its switch is on. */
    public record Assignment(Long connectionId, String providerName, boolean enabled) {

        /** Unassigned and off. */
        public static final Assignment NONE = new Assignment(null, null, false);
    }

    /** One field that changed, with both sides of it. */
    public record FieldChange(String field, String from, String to) {}

}
