/*
 * Pairs each error case with the HTTP status it maps to and the user-facing text used when no
 * other message is supplied. MatrixShredException's single-argument constructor takes its message
 * from defaultMessage.
 */
package com.calvitra.matrixshred.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
@AllArgsConstructor
public enum MatrixShredErrorCode {

    /**
     * Validation errors on create input are all 400.
     */
    NAME_EMPTY(HttpStatus.BAD_REQUEST, "Enter a name to continue."),
    /**
     * The 255 limit appears only in this text; the enum does not enforce it.
     */
    NAME_TOO_LONG(HttpStatus.BAD_REQUEST, "Name must be 255 characters or fewer."),
    NAME_INVALID_CHARACTERS(HttpStatus.BAD_REQUEST, "Name can only contain alphanumeric characters and the following special characters: & ( ) + - . _ and spaces."),
    NAME_ALREADY_EXISTS(HttpStatus.BAD_REQUEST, "A Matrix Shred with this name already exists here."),

    DICTIONARY_REQUIRED(HttpStatus.BAD_REQUEST, "Choose a dictionary to continue."),
    ORIENTATION_REQUIRED(HttpStatus.BAD_REQUEST, "Choose an orientation to continue."),
    ORIENTATION_INVALID(HttpStatus.BAD_REQUEST, "The orientation was not recognised."),
    TOO_FEW_DOCUMENTS(HttpStatus.BAD_REQUEST, "Choose at least two documents to continue."),
    /**
     * Reports a document chosen more than once, separately from having too few.
     */
    DUPLICATE_DOCUMENT(HttpStatus.BAD_REQUEST, "Each document can be chosen only once."),
    DOCUMENT_NOT_SUPPORTED(HttpStatus.BAD_REQUEST, "Documents created in the editor or the Word add-in can't be used in a Matrix Shred."),
    FILE_TYPE_NOT_SUPPORTED(HttpStatus.BAD_REQUEST,
            "Some files are a spreadsheet type that can't be used. Excel workbooks must be .xls, .xlsx or .xlsm files."),
    FILE_UNREADABLE(HttpStatus.BAD_REQUEST, "Some workbooks couldn't be read. They may be password-protected or damaged."),
    NO_CONTENT_FOUND(HttpStatus.BAD_REQUEST, "No content was found in some workbooks, so there's nothing to compare."),
    REQUEST_INVALID(HttpStatus.BAD_REQUEST, "The request could not be read."),

    /**
     * The same 404 text covers both a missing entity and one the caller can't access, so the
     * response does not tell the two apart.
     */
    ENTITY_NOT_FOUND(HttpStatus.NOT_FOUND, "This item was not found or you don't have access to it."),
    DICTIONARY_NOT_FOUND(HttpStatus.NOT_FOUND, "The dictionary was not found."),
    DOCUMENT_NOT_FOUND(HttpStatus.NOT_FOUND, "Some selected documents are no longer available. Refresh and try again."),

    /**
     * Conflicts with the current state of an entity or build use 409.
     */
    ENTITY_ARCHIVED(HttpStatus.CONFLICT, "This item is archived, so its Matrix Shreds can't be changed."),
    BUILD_IN_PROGRESS(HttpStatus.CONFLICT, "A Matrix Shred is already building here. Wait for it to finish."),
    RETRY_NOT_ALLOWED(HttpStatus.CONFLICT, "Only a failed Matrix Shred can be retried."),
    /**
     * Unlike RETRY_NOT_ALLOWED, which is about the build's state, this one is about the caller, so
     * it uses 403.
     */
    RETRY_NOT_PERMITTED(HttpStatus.FORBIDDEN, "Only the person who started this Matrix Shred can retry it."),
    MATRIX_SHRED_NOT_FOUND(HttpStatus.NOT_FOUND, "This Matrix Shred no longer exists."),
    RENAME_NOT_ALLOWED(HttpStatus.CONFLICT, "Only a finished Matrix Shred can be renamed."),
    RESULT_NOT_READY(HttpStatus.CONFLICT, "This Matrix Shred hasn't finished building."),
    MATRIX_SHRED_DOCUMENT_NOT_FOUND(HttpStatus.NOT_FOUND, "This document isn't part of the Matrix Shred."),
    /**
     * GONE, unlike the 404 cases, marks a document that is no longer available.
     */
    DOCUMENT_NO_LONGER_AVAILABLE(HttpStatus.GONE, "This document is no longer available."),
    /**
     * Uses 409 even though the conflict comes from the export's size.
     */
    EXPORT_TOO_LARGE(HttpStatus.CONFLICT,
            "This export has more rows than an Excel sheet can hold. "
                    + "Tick fewer terms and try again."),

    /**
     * Errors for progress streams: access, a missing build, expired history, a bad resume position
     * and stream capacity.
     */
    STREAM_ACCESS_DENIED(HttpStatus.FORBIDDEN, "You don't have access to this Matrix Shred's progress."),
    STREAM_NOT_FOUND(HttpStatus.NOT_FOUND, "This build is no longer available. Reload its progress."),
    STREAM_HISTORY_EXPIRED(HttpStatus.GONE, "This build's history is no longer kept. Reload its progress."),
    STREAM_CURSOR_INVALID(HttpStatus.BAD_REQUEST, "That resume position isn't valid for this build."),
    /**
     * 503 with a prompt to try again shortly, since the limit concerns how many streams are live
     * at once.
     */
    STREAM_CAPACITY(HttpStatus.SERVICE_UNAVAILABLE, "Too many live progress streams right now. Try again shortly."),

    /**
     * The catch-all 500.
     */
    UNEXPECTED_ERROR(HttpStatus.INTERNAL_SERVER_ERROR, "The Matrix Shred could not be started. Try again.");

    private final HttpStatus httpStatus;
    private final String defaultMessage;
}
