/*
 * Answer kinds of a stage gate question.
 */
package com.calvitra.nextgen.enums;

public enum QuestionType {
    YES_NO,
    MULTIPLE_CHOICE,
    FREE_TEXT
}
