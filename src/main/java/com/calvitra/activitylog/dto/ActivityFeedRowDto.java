/*
 * Immutable feed row that groups actor, location, action, entity and target details into small
 * nested records, and keeps metadata as a raw JsonNode.
 */
package com.calvitra.activitylog.dto;

import com.fasterxml.jackson.databind.JsonNode;

public record ActivityFeedRowDto(
    long id,
    String timestamp,
    ActorDto actor,
    LocationDto location,
    ActionDto action,
    String description,
    EntityRefDto entity,
    JsonNode metadata,
    TargetDto target
) {

    public record ActorDto(String userName, String displayName) {}
    public record LocationDto(String subArea, String label) {}
    public record ActionDto(String action, String label) {}
    public record EntityRefDto(String entityType, String entityId, String label) {}
    public record TargetDto(String targetRef, boolean missing, boolean archived) {}

    /** Same row with the given entity label. */
    public ActivityFeedRowDto withEntityLabel(String label) {
        // Builds a new row and a new EntityRefDto that keep entityType and entityId. All other
        // components, including the metadata node, are the same references. A null entity throws
        // NullPointerException.
        return new ActivityFeedRowDto(id, timestamp, actor, location, action, description,
            new EntityRefDto(entity.entityType(), entity.entityId(), label), metadata, target);
    }
}
