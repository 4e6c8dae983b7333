/*
 * The commented item does not exist in its container. Answered as 404 by CommentControllerAdvisor.
 */
package com.calvitra.comment.exception;

public class ItemNotFoundException extends Exception {

    public ItemNotFoundException(String message) {
        super(message);
    }
}
