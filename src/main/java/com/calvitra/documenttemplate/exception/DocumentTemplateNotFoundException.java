package com.calvitra.documenttemplate.exception;

/** No document template with the given id in the workspace. */
public class DocumentTemplateNotFoundException extends Exception {

    public DocumentTemplateNotFoundException(String message) {
        super(message);
    }
}
