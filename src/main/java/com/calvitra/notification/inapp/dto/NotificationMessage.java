/*
 * The wording of a notification around its actor and subject. aboutEntity reads
 * "[actor] prefix [entity] suffix"; aboutDetail names a detail of the entity instead (a comment's
 * item, a shred name, a changed value): "[actor] prefix [detail] suffix". The actor and entity
 * labels are filled in when the notification is built (NotificationCreateRequest.messageSegments).
 */
package com.calvitra.notification.inapp.dto;

public record NotificationMessage(String prefix, String detail, String suffix) {

    public static NotificationMessage aboutEntity(String prefix, String suffix) {
        return new NotificationMessage(prefix, null, suffix);
    }

    public static NotificationMessage aboutDetail(String prefix, String detail, String suffix) {
        return new NotificationMessage(prefix, detail, suffix);
    }

    public boolean isAboutDetail() {
        return detail != null;
    }
}
