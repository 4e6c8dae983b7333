/*
 * A comment that breaks a rule (empty or too long body, unknown mention, bad reply). Answered as 400 by CommentControllerAdvisor.
 */
package com.calvitra.comment.exception;

public class CommentValidationException extends Exception {

    public CommentValidationException(String message) {
        super(message);
    }
}
