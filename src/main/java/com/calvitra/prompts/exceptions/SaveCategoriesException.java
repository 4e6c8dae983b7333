/*
 * Unchecked exception for a category save that touches a category the user does not own; thrown
 * inside the save transaction, so the whole save rolls back.
 */
package com.calvitra.prompts.exceptions;

public class SaveCategoriesException extends RuntimeException {

    public SaveCategoriesException(String message) {
        super(message);
    }
}
