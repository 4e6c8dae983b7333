/*
 * Unchecked exception carrying a validation message, which the prompts controller advice returns
 * as a 400 response.
 */
package com.calvitra.prompts.exceptions;

/**
 * Thrown when a user's replacement pinned prompts list fails validation.
 */
public class InvalidPinnedPromptsException extends RuntimeException {

    public InvalidPinnedPromptsException(String message) {
        super(message);
    }

}
