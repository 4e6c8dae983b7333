/*
 * Unchecked exception for a document whose format cannot be annotated.
 */
package com.calvitra.nextgen.exception;

public class AnnotatedDocNotSupportedException extends RuntimeException {
    public AnnotatedDocNotSupportedException() {
        super("Annotated documents are not supported for this document type");
    }
}
