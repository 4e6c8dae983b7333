/*
 * The comment container does not exist in the caller's workspace. Answered as 404 by
 * CommentControllerAdvisor.
 */
package com.calvitra.comment.exception;

import com.calvitra.comment.enums.CommentSurface;

public class ContainerNotFoundException extends Exception {

    public ContainerNotFoundException(CommentSurface surface, int containerId) {
        super("No " + surface + " container " + containerId);
    }
}
