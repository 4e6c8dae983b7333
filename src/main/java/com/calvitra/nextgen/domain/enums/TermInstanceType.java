/*
 * The two levels at which dictionary terms are found in a document.
 */
package com.calvitra.nextgen.domain.enums;

public enum TermInstanceType {
    PARAGRAPH,
    SENTENCE
}
