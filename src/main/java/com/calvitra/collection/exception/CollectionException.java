/*
 * Unchecked exception that carries a CollectionErrorCode, so a handler can read the status from
 * errorCode while getMessage gives the text. lockedBy builds the COLLECTION_LOCKED case with its
 * placeholder filled.
 */
package com.calvitra.collection.exception;

import lombok.Getter;

/**
 * Carries the user-facing message and the error code.
 */
@Getter
public class CollectionException extends RuntimeException {

  private final CollectionErrorCode errorCode;

  public CollectionException(CollectionErrorCode errorCode) {
    // Uses the code's message as it stands, so a message containing %s keeps the raw placeholder
    // here.
    this(errorCode, errorCode.getUserMessage());
  }

  public CollectionException(CollectionErrorCode errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public static CollectionException lockedBy(String holderName) {
    var errorCode = CollectionErrorCode.COLLECTION_LOCKED;
    // For example, holderName X gives "You can not edit this collection as X is currently editing
    // it".
    return new CollectionException(errorCode, String.format(errorCode.getUserMessage(), holderName));
  }
}
