/*
 * Checked exception for a prompt library locked by another user; answered 423 with its message.
 */
package com.calvitra.prompts.exceptions;

public class PromptCategoryLockedException extends Exception {

    public PromptCategoryLockedException(String message) {
        super(message);
    }
}
