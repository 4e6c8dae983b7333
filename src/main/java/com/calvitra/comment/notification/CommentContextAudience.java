/*
 * Who else hears about a comment besides the people it mentions: the users connected to the
 * entity that owns the commented container (its owners and assignees), as workspace user ids.
 */
package com.calvitra.comment.notification;

import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.notification.connection.ConnectedUserResolver;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CommentContextAudience {

    private final ConnectedUserResolver connectedUserResolver;

    public Set<Integer> resolve(CommentContainer container, EntityType entityType, int entityId) {
        return connectedUserResolver.resolve(container.workspaceId(), entityType, entityId);
    }
}
