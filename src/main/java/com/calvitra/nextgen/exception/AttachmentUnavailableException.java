/*
 * Subtype of OpportunityException built from a message alone; it adds no fields.
 */
package com.calvitra.nextgen.exception;

public class AttachmentUnavailableException extends OpportunityException {

    public AttachmentUnavailableException(String msg) {
        super(msg);
    }
}
