/*
 * A stages save that names two stages the same, ignoring case.
 */
package com.calvitra.nextgen.kanbanstages.exception;

import com.calvitra.nextgen.exception.StagesException;

public class StageDuplicateNameException extends StagesException {

    public StageDuplicateNameException(String name) {
        super("A stage named \"" + name + "\" already exists. Stage names must be unique.");
    }
}
