/*
 * Resolves comment items on one surface: finds the container in the caller's workspace, checks an
 * item reference against it and builds the anchor and label, and turns stored anchors back into
 * item references.
 */
package com.calvitra.comment.resolver;

import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.domain.CommentTarget;
import com.calvitra.comment.dto.ItemRef;
import com.calvitra.comment.dto.ItemRefRequest;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.exception.ContainerNotFoundException;
import com.calvitra.comment.exception.ItemNotFoundException;

import java.util.Collection;
import java.util.Map;

public interface CommentTargetResolver {

    CommentSurface surface();

    CommentContainer resolveContainer(int containerId, int workspaceId) throws ContainerNotFoundException;

    CommentTarget resolve(CommentContainer container, ItemRef itemRef) throws ItemNotFoundException;

    /** Item references for the readable anchors, keyed by anchor. */
    Map<String, ItemRefRequest> describeAll(CommentContainer container, Collection<String> anchors);
}
