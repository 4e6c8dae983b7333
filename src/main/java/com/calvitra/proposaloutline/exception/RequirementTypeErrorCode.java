/*
 * Error codes for requirement type edits, each pairing a code string equal to its constant name
 * with a message for the user.
 */
package com.calvitra.proposaloutline.exception;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates getCode, getUserMessage and the two-argument constructor each constant calls,
 * taking the fields in declaration order: code, then message.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.MODULE)
public enum RequirementTypeErrorCode {
    REQUIREMENT_TYPE_NOT_FOUND(
            "REQUIREMENT_TYPE_NOT_FOUND",
            "That requirement type no longer exists. Refresh the page and try again."
    ),
    BLANK_NAME(
            "BLANK_NAME",
            "A requirement type needs a name."
    ),
    NAME_TOO_LONG(
            "NAME_TOO_LONG",
            "A requirement type name cannot be more than 100 characters."
    ),
    DUPLICATE_NAME(
            "DUPLICATE_NAME",
            "A requirement type with this name already exists."
    ),
    INVALID_COLOUR(
            "INVALID_COLOUR",
            "Choose a colour from the requirement type palette."
    ),
    REPLACEMENT_REQUIRED(
            "REPLACEMENT_REQUIRED",
            "A requirement type you deleted is now used by requirements. Refresh the page and choose "
                    + "the type that replaces it."
    ),
    /**
     * One message covers both replacing a type with itself and replacing it with another type that
     * is also being deleted.
     */
    INVALID_REPLACEMENT(
            "INVALID_REPLACEMENT",
            "A deleted requirement type cannot be replaced by itself or by another type you are deleting."
    ),
    CONFLICTING_CHANGES(
            "CONFLICTING_CHANGES",
            "The same requirement type was changed and deleted in one save. Refresh the page and try again."
    );

    private final String code;
    private final String userMessage;
}
