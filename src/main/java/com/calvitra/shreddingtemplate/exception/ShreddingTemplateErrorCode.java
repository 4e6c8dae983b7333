/*
 * Lists the failure codes of the shredding-template module. Each entry pairs a code string, which
 * in every entry equals the constant's own name, with a message meant for users. Lombok generates
 * the constructor and the getters.
 */
package com.calvitra.shreddingtemplate.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Machine-readable codes for shredding-template failures, each with a
 * user-facing message.
 */
@Getter
@AllArgsConstructor
public enum ShreddingTemplateErrorCode {

    SHREDDING_TEMPLATE_NOT_FOUND(
            "SHREDDING_TEMPLATE_NOT_FOUND",
            "That shred template no longer exists. Refresh the page and try again."
    ),

    BLANK_NAME(
            "BLANK_NAME",
            "A shred template name cannot be blank."
    ),

    DUPLICATE_NAME(
            "DUPLICATE_NAME",
            "A shred template with this name already exists."
    ),

    /**
     * The 255 in this message matches MAX_NAME_LENGTH in the layout validator, so the two must
     * change together.
     */
    NAME_TOO_LONG(
            "NAME_TOO_LONG",
            "A shred template name cannot be longer than 255 characters."
    ),

    SOURCE_TEMPLATE_NOT_FOUND(
            "SOURCE_TEMPLATE_NOT_FOUND",
            "The template you chose to copy no longer exists. Refresh the page and try again."
    ),

    LAST_TEMPLATE_NOT_DELETABLE(
            "LAST_TEMPLATE_NOT_DELETABLE",
            "At least one template must exist."
    ),

    FREE_NAME_UNAVAILABLE(
            "FREE_NAME_UNAVAILABLE",
            "A free name for the template could not be found. Please try again."
    ),

    /**
     * Raised by the lock service, with the holder's username as the exception's text.
     */
    TEMPLATE_LOCKED(
            "TEMPLATE_LOCKED",
            "Another user is currently editing this shred template."
    ),

    LOCK_NOT_HELD(
            "LOCK_NOT_HELD",
            "Your editing session for this shred template has ended. Your changes were not saved."
    ),

    /**
     * Every rule failure raised through the layout validator's require helper carries this code,
     * with details naming the rule.
     */
    INVALID_LAYOUT(
            "INVALID_LAYOUT",
            "The template's columns are not valid."
    ),

    INVALID_FORMULA(
            "INVALID_FORMULA",
            "A formula in this template can't be saved."
    ),

    /**
     * Raised when a column dropped from a saved layout is still used by a formula.
     */
    FORMULA_COLUMN_IN_USE(
            "FORMULA_COLUMN_IN_USE",
            "A column a formula uses can't be removed."
    ),

    INVALID_TEMPLATE_FILE(
            "INVALID_TEMPLATE_FILE",
            "The file is not a shredding template export."
    );

    private final String code;
    private final String userMessage;
}
