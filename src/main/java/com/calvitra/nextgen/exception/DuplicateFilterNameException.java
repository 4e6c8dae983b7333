/*
 * Unchecked exception whose message quotes the clashing saved-search name and asks for another
 * one.
 */
package com.calvitra.nextgen.exception;

public class DuplicateFilterNameException extends RuntimeException {

    public DuplicateFilterNameException(String name) {
        super("A saved search named \"" + name + "\" already exists. Enter a different name to save this search.");
    }
}
