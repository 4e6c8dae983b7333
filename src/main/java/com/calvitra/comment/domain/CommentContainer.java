/*
 * What comments on a surface hang off: the container (report, outline item or matrix shred) with
 * its workspace and the client entity that owns it.
 */
package com.calvitra.comment.domain;

import com.calvitra.comment.enums.CommentOwnerType;
import com.calvitra.comment.enums.CommentSurface;

public record CommentContainer(CommentSurface surface, int containerId, int workspaceId,
                               CommentOwnerType ownerType, int ownerId) {
}
