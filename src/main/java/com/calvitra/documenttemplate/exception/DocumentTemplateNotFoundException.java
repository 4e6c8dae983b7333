package com.calvitra.documenttemplate.exception;

/** No document template with the given id in the workspace. */
public class DocumentTemplateNotFoundException extends RuntimeException {

    public DocumentTemplateNotFoundException(String message) {
        super(message);
    }
}
