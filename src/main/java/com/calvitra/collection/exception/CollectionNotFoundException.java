package com.calvitra.collection.exception;

/** The collection (or a document of it) does not exist or is not visible to the user. */
public class CollectionNotFoundException extends RuntimeException {

  public CollectionNotFoundException(String message) {
    super(message);
  }
}
