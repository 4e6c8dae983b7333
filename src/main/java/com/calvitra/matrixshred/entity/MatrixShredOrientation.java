/*
 * Sets which axis of the matrix holds the dictionary and which holds the documents.
 */
package com.calvitra.matrixshred.entity;

public enum MatrixShredOrientation {
    DICTIONARY_BY_DOCS,
    DOCS_BY_DICTIONARY
}
