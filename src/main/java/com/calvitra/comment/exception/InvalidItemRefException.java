/*
 * An item reference or surface that is malformed for its surface. Answered as 400 by CommentControllerAdvisor.
 */
package com.calvitra.comment.exception;

public class InvalidItemRefException extends Exception {

    public InvalidItemRefException(String message) {
        super(message);
    }
}
