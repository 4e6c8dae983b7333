/*
 * Unchecked exception whose message embeds the outline id; a null id prints as "null".
 */
package com.calvitra.proposaloutline.exception;

/**
 * Thrown when an outline names no generation attempt to continue, so there is nothing to resume.
 */
public class UnassociatedOutlineException extends RuntimeException {

    public UnassociatedOutlineException(Integer outlineId) {
        super("Outline " + outlineId + " names no attempt to continue");
    }
}
