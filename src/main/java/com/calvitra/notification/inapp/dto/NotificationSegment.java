/*
 * One piece of a notification's text: the actor, plain text, the entity or a detail. The client
 * renders the pieces in order and may link the actor and entity ones.
 */
package com.calvitra.notification.inapp.dto;

public record NotificationSegment(Kind kind, String text) {

    public enum Kind {
        ACTOR,
        TEXT,
        ENTITY,
        DETAIL
    }
}
