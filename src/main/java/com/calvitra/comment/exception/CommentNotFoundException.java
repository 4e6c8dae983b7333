/*
 * The comment does not exist in the caller's workspace (or was deleted). Answered as 404 by
 * CommentControllerAdvisor.
 */
package com.calvitra.comment.exception;

public class CommentNotFoundException extends Exception {

    public CommentNotFoundException(long commentId) {
        super("Comment " + commentId + " not found");
    }
}
