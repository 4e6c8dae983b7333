package com.calvitra.vtapi.model;


/**
 * A passive construction inside a paragraph.
 */
public record PassiveSentence(int start, int end, String verb, String passivePiece) {
}
