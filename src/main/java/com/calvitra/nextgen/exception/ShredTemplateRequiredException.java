/*
 * Checked exception whose message echoes the raw template value received, including a null one.
 */
package com.calvitra.nextgen.exception;

public class ShredTemplateRequiredException extends Exception {

    public ShredTemplateRequiredException(String rawTemplateId) {
        super("A shredding template is required, received: " + rawTemplateId);
    }
}
