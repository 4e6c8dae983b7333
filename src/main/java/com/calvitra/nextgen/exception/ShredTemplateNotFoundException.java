/*
 * Checked exception that records the missing template id, uses it in the message, and exposes it
 * through a getter.
 */
package com.calvitra.nextgen.exception;

import lombok.Getter;

public class ShredTemplateNotFoundException extends Exception {

    @Getter
    private final int templateId;

    public ShredTemplateNotFoundException(int templateId) {
        super("Shredding template " + templateId + " not found");
        this.templateId = templateId;
    }
}
