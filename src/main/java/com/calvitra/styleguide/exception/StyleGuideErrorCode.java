/*
 * Error codes, each pairing a stable constant name with the text shown to the user, grouped by
 * area: style guides, assignable entities, editing locks, field validation, default switching,
 * lists and list validation. StyleGuideValidationException carries one of these codes and uses its
 * text as the exception message. The lock exceptions reuse STYLE_GUIDE_LOCKED and LIST_LOCKED the
 * same way.
 */
package com.calvitra.styleguide.exception;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * User-facing messages. Where the user can act on the failure, the message says what to do next.
 */
@Getter
@RequiredArgsConstructor
public enum StyleGuideErrorCode {

    /**
     * Not-found texts deliberately don't distinguish a missing item from one in another workspace.
     */
    STYLE_GUIDE_NOT_FOUND("The style guide was not found or you don't have access to it."),
    STYLE_GUIDE_DEFAULT_DELETE("The default style guide can't be deleted."),

    ENTITY_NOT_FOUND("The item was not found or you don't have access to it."),
    ENTITY_TYPE_NOT_SUPPORTED("A style guide can't be assigned to this type of item."),

    /**
     * Lock codes pair with StyleGuideLockedException and TermListLockedException, which take their
     * message from here.
     */
    STYLE_GUIDE_LOCKED("Another user is currently editing this style guide."),
    LOCK_NOT_HELD("Your editing session for this style guide has ended. Your changes were not saved."),

    /**
     * The 255 in NAME_TOO_LONG and LIST_NAME_TOO_LONG is text only; no length check reads it from
     * here.
     */
    BLANK_NAME("Enter a name for this style guide."),
    NAME_TOO_LONG("A style guide name cannot be longer than 255 characters."),
    DUPLICATE_NAME("This name is already in use by another style guide."),
    INVALID_LANGUAGE("Choose a supported document language."),
    INVALID_LIST("One of the chosen lists no longer exists. Refresh the page and try again."),
    MISSING_LIST("Choose a readability ignore list and an acronym ignore list for this style guide."),
    INVALID_CHECK("One of the checks is not recognised. Refresh the page and try again."),
    INVALID_THRESHOLDS("Enter valid readability thresholds and long sentence limits."),

    /**
     * DEFAULT_CONCURRENT_CHANGE and LIST_CONCURRENT_CHANGE ask the user to refresh and retry
     * rather than describing the conflict.
     */
    ALREADY_DEFAULT("This style guide is already the default."),
    DEFAULT_CONCURRENT_CHANGE("Someone else changed the default style guide at the same time. Refresh the page and try again."),

    LIST_NOT_FOUND("The list was not found or you don't have access to it."),
    LIST_LOCKED("Another user is currently editing this list."),
    LIST_LOCK_NOT_HELD("Your editing session for this list has ended. Your changes were not saved."),
    LIST_CONCURRENT_CHANGE("Someone else changed these lists at the same time. Refresh the page and try again."),

    /**
     * List codes carry a LIST_ prefix so they don't collide with the style guide codes above, such
     * as BLANK_NAME.
     */
    LIST_BLANK_NAME("Enter a name for this list."),
    LIST_NAME_TOO_LONG("A list name cannot be longer than 255 characters."),
    LIST_DUPLICATE_NAME("This name is already in use by another list of this type."),
    LIST_BLANK_TERM("Ignore term can't be empty."),
    LIST_DUPLICATE_TERM("A term can only appear once in a list."),
    LIST_INVALID_REGEX("One of the regular expressions is not valid."),
    LIST_DEFAULT_DELETE("The default list can't be deleted."),
    LIST_ALREADY_DEFAULT("This list is already the default."),
    LIST_REPLACEMENT_REQUIRED("Choose the list the style guides using this list should use instead."),
    LIST_INVALID_REPLACEMENT("The chosen replacement list no longer exists. Refresh the page and try again."),
    LIST_USED_BY_GUIDE_BEING_EDITED("A style guide using this list is being edited. Try again once it has been saved."),
    LIST_IMPORT_FAILED("The file could not be imported. Check it is a valid CSV file and try again.");

    /**
     * Exposed through the Lombok getter and passed as the exception message by
     * StyleGuideValidationException, StyleGuideLockedException and TermListLockedException, so
     * editing a text here changes what those exceptions report.
     */
    private final String userMessage;

}
