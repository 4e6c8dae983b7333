package com.calvitra.collection.exception;

/** A SharePoint collection document cannot be re-indexed; the message is shown to the user. */
public class SharepointReindexException extends RuntimeException {

  public SharepointReindexException(String message) {
    super(message);
  }
}
