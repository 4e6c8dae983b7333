package com.calvitra.collection.exception;

/** The operation needs the user's SharePoint sign-in, and there is none. */
public class SharepointAuthenticationRequiredException extends RuntimeException {

  public SharepointAuthenticationRequiredException(String message) {
    super(message);
  }
}
