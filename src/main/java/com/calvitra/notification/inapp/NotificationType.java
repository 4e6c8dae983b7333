/*
 * What an in-app notification is about. The name is stored in notification.type; each type
 * belongs to one feed category.
 */
package com.calvitra.notification.inapp;

import lombok.Getter;

/**
 * Lombok generates getCategory, which NotificationCategory.typeNames uses to collect the type
 * names of a category.
 */
@Getter
public enum NotificationType {
    /**
     * Constant names are what is stored in notification.type. Renaming a constant leaves existing
     * rows under the old name, which typeNames no longer returns when the feed is filtered by
     * category.
     */
    COMMENT_MENTION(NotificationCategory.MENTIONS),
    SHRED_ROW_ASSIGNMENT(NotificationCategory.ASSIGNMENTS),
    SHRED_ROW_UNASSIGNMENT(NotificationCategory.ASSIGNMENTS),
    /**
     * This type belongs to ASSIGNMENTS, not UPDATES, so it shows under the assignments filter.
     */
    OUTLINE_SECTION_REMOVED(NotificationCategory.ASSIGNMENTS),
    ENTITY_ASSIGNMENT(NotificationCategory.ASSIGNMENTS),
    ENTITY_UNASSIGNMENT(NotificationCategory.ASSIGNMENTS),
    COLLECTION_EDITOR_ADDED(NotificationCategory.ASSIGNMENTS),
    DEADLINE_REMINDER(NotificationCategory.DEADLINES),
    DEADLINE_PASSED(NotificationCategory.DEADLINES),
    OPPORTUNITY_UPDATED(NotificationCategory.UPDATES),
    DOCUMENT_ADDED(NotificationCategory.UPDATES),
    REPORT_CREATED(NotificationCategory.UPDATES),
    PROPOSAL_STARTED(NotificationCategory.UPDATES),
    ENTITY_ARCHIVED(NotificationCategory.UPDATES),
    STAGE_MOVED(NotificationCategory.UPDATES);

    /**
     * Each type's category is fixed in its constant. Because category filtering matches stored
     * type names, moving a type to another category also moves its already stored notifications to
     * that filter.
     */
    private final NotificationCategory category;

    NotificationType(NotificationCategory category) {
        this.category = category;
    }
}
