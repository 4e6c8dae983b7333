/*
 * One activity to be written to activity_log. Built with ActivityEvent.builder(): actor and
 * workspace say who and where, area/subArea/action classify it, entity and owner name the thing
 * it concerns (ids are stored as text), describedAs fills a description template and records its
 * first argument as the item name in the metadata. The source is left null unless set, and is then
 * resolved by ActivityLogService.
 */
package com.calvitra.activitylog.dto;

import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public record ActivityEvent(
        Integer workspaceId,
        String actorUserName,
        Area area,
        SubArea subArea,
        ActionType action,
        ActivityEntityType entityType,
        String entityId,
        ActivityEntityType ownerType,
        String ownerId,
        String description,
        Object metadata,
        ActivitySourceType source) {

    /** The records that own activity feeds (ActivityVisibilityValidator.assertOwnerVisible). */
    private static final Set<ActivityEntityType> RECORD_TYPES = EnumSet.of(ActivityEntityType.PROPOSAL,
            ActivityEntityType.OPPORTUNITY, ActivityEntityType.CONTRACT, ActivityEntityType.MISC_ANALYSIS);

    public static Builder builder() {
        return new Builder();
    }

    public ActivityEvent withSource(ActivitySourceType newSource) {
        return new ActivityEvent(workspaceId, actorUserName, area, subArea, action, entityType, entityId,
                ownerType, ownerId, description, metadata, newSource);
    }

    public static final class Builder {
        private Integer workspaceId;
        private String actorUserName;
        private Area area;
        private SubArea subArea;
        private ActionType action;
        private ActivityEntityType entityType;
        private String entityId;
        private ActivityEntityType ownerType;
        private String ownerId;
        private String description;
        private Object metadata;
        private ActivitySourceType source;

        private Builder() {
        }

        public Builder actor(String actorUserName) {
            this.actorUserName = actorUserName;
            return this;
        }

        public Builder workspace(Integer workspaceId) {
            this.workspaceId = workspaceId;
            return this;
        }

        public Builder area(Area area) {
            this.area = area;
            return this;
        }

        public Builder subArea(SubArea subArea) {
            this.subArea = subArea;
            return this;
        }

        public Builder action(ActionType action) {
            this.action = action;
            return this;
        }

        public Builder entity(ActivityEntityType type, Object id) {
            this.entityType = type;
            this.entityId = id == null ? null : String.valueOf(id);
            return this;
        }

        public Builder owner(ActivityEntityType type, Object id) {
            this.ownerType = type;
            this.ownerId = id == null ? null : String.valueOf(id);
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /** Fills the template with the arguments; the first argument is kept as the item name. */
        public Builder describedAs(ActivityEventDescription template, Object... args) {
            this.description = template.format(args);
            if (args != null && args.length > 0 && args[0] != null) {
                Map<String, Object> named = new HashMap<>();
                named.put("name", String.valueOf(args[0]));
                this.metadata = named;
            }
            return this;
        }

        public Builder metadata(Object metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder source(ActivitySourceType source) {
            this.source = source;
            return this;
        }

        public ActivityEvent build() {
            // An event on a record itself is owned by that record, so it shows in the record's feed.
            boolean onRecord = ownerType == null && RECORD_TYPES.contains(entityType);
            return new ActivityEvent(workspaceId, actorUserName, area, subArea, action, entityType, entityId,
                    onRecord ? entityType : ownerType, onRecord ? entityId : ownerId, description,
                    metadata == null ? Map.of() : metadata, source);
        }
    }
}
