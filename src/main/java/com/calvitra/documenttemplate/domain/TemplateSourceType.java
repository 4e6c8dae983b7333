package com.calvitra.documenttemplate.domain;

/** Where a document template was uploaded from. */
public enum TemplateSourceType {
    FILE_SYSTEM,
    SHAREPOINT
}
