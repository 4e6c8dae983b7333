/*
 * Unchecked exception whose message quotes the opportunity title already in use and asks for
 * another.
 */
package com.calvitra.nextgen.exception;

public class DuplicateOpportunityTitleException extends RuntimeException {
    public DuplicateOpportunityTitleException(String title) {
        super("The name \"" + title + "\" is already in use. Please enter a unique name to save this opportunity.");
    }
}
