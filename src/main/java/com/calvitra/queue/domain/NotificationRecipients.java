/*
 * Who hears about a queued document: the user who started the upload and the owner of the
 * collection it lands in. getAllRecipientIds gives each distinct non-null id once, initiator first.
 */
package com.calvitra.queue.domain;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NotificationRecipients {

    private String initiatorUserId;
    private String collectionOwnerUserId;

    /** The one user is both initiator and collection owner. */
    public static NotificationRecipients forSingleUser(String userId) {
        return new NotificationRecipients(userId, userId);
    }

    public Set<String> getAllRecipientIds() {
        Set<String> ids = new LinkedHashSet<>();
        if (initiatorUserId != null) {
            ids.add(initiatorUserId);
        }
        if (collectionOwnerUserId != null) {
            ids.add(collectionOwnerUserId);
        }
        return ids;
    }

    public boolean hasRecipients() {
        return !getAllRecipientIds().isEmpty();
    }
}
