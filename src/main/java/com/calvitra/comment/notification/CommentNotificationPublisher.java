/*
 * Raises the notifications a saved comment calls for.
 */
package com.calvitra.comment.notification;

public interface CommentNotificationPublisher {

    void publish(CommentRecipients recipients);
}
