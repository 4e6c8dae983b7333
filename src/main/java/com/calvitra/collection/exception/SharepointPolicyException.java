package com.calvitra.collection.exception;

import lombok.Getter;

/**
 * A SharePoint operation refused by the site policy or failed upstream. A null message uses the
 * code's user message.
 */
@Getter
public class SharepointPolicyException extends RuntimeException {

  private final SharepointPolicyErrorCode errorCode;

  public SharepointPolicyException(SharepointPolicyErrorCode errorCode, String message) {
    this(errorCode, message, null);
  }

  public SharepointPolicyException(SharepointPolicyErrorCode errorCode, String message, Throwable cause) {
    super(message == null ? errorCode.getUserMessage() : message, cause);
    this.errorCode = errorCode;
  }
}
