/*
 * Only a comment's author may edit or delete it. Answered as 403 by CommentControllerAdvisor.
 */
package com.calvitra.comment.exception;

public class NotAuthorException extends Exception {

    public NotAuthorException(long commentId) {
        super("Only the author may change comment " + commentId);
    }
}
