/*
 * Pushes named events to one user's client and closes the user's stream with a final message.
 */
package com.calvitra.notification;

public interface ClientNotification {

    void notify(String username, String event, Object data);

    void complete(String username, Object data);
}
