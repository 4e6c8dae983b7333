/*
 * Orders a document-editor list can be sorted in: by creation time, by title, or by the proposal outline.
 */
package com.calvitra.nextgen.domain.enums;

public enum DocumentListSortEnum {
    CREATED_AT,
    TITLE,
    OUTLINE
}
