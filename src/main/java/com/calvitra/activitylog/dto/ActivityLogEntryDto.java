/*
 * One row of the activity log page or export: when and by whom, the stored area, sub-area and
 * action codes with their labels, the item name and description, the raw metadata, the source,
 * the target reference, and whether that target is now missing or archived.
 */
package com.calvitra.activitylog.dto;

import com.fasterxml.jackson.databind.JsonNode;

public record ActivityLogEntryDto(
        Long id,
        String eventTimestamp,
        String actorUserName,
        String userFirstName,
        String userLastName,
        String area,
        String areaLabel,
        String subArea,
        String subAreaLabel,
        String action,
        String actionLabel,
        String entityType,
        String name,
        String description,
        JsonNode metadata,
        String source,
        String targetRef,
        boolean targetMissing,
        boolean targetArchived) {

    public ActivityLogEntryDto withTargetState(boolean missing, boolean archived) {
        return new ActivityLogEntryDto(id, eventTimestamp, actorUserName, userFirstName, userLastName, area,
                areaLabel, subArea, subAreaLabel, action, actionLabel, entityType, name, description, metadata,
                source, targetRef, missing, archived);
    }
}
