/*
 * Enumerates the collection error cases, each pairing the HTTP status a caller should answer with
 * and the text shown to the user. Lombok generates the constructor that takes both fields in
 * declaration order, and it generates their getters. COLLECTION_LOCKED and
 * COLLECTIONS_NOT_TRANSFERRED hold a %s placeholder that String.format must fill.
 * CollectionException.lockedBy does this for COLLECTION_LOCKED.
 */
package com.calvitra.collection.exception;

import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.CONFLICT;
import static org.springframework.http.HttpStatus.FORBIDDEN;
import static org.springframework.http.HttpStatus.LOCKED;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.UNPROCESSABLE_ENTITY;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;

@Getter
@RequiredArgsConstructor
public enum CollectionErrorCode {

  NOT_AN_EDITOR(FORBIDDEN, "You no longer have permission to edit this collection"),
  COLLECTION_NOT_FOUND(NOT_FOUND, "This collection no longer exists"),
  NAME_IN_USE(CONFLICT, "A collection with this name already exists"),
  INVALID_NAME(BAD_REQUEST, "Collection name is not valid"),
  INVALID_EDITORS(
    BAD_REQUEST,
    "Editors must be licensed members of the Owner's workspace, other than the Owner"),
  LOCAL_FILES_NOT_ALLOWED(UNPROCESSABLE_ENTITY, "Collections that contain local files can only be Private"),
  /**
   * The %s receives the lock holder's name through CollectionException.lockedBy.
   */
  COLLECTION_LOCKED(LOCKED, "You can not edit this collection as %s is currently editing it"),
  COLLECTIONS_NOT_TRANSFERRED(CONFLICT,
    "Choose a new owner for the collections in %s before you continue"),
  INVALID_NEW_OWNER(BAD_REQUEST,
    "The new owner must be a licensed member of the workspace, other than the user leaving");

  private final HttpStatus status;
  private final String userMessage;
}
