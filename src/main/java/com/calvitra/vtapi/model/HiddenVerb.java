package com.calvitra.vtapi.model;


/**
 * A nominalisation (a noun hiding a verb) inside a paragraph.
 */
public record HiddenVerb(int start, int end, String noun, String text) {
}
