package com.calvitra.collection.exception;

/** A SharePoint sign-in callback does not belong to a valid sign-in started in this session. */
public class InvalidOAuthStateException extends Exception {

  public InvalidOAuthStateException(String message) {
    super(message);
  }
}
