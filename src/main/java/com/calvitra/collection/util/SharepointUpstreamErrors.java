package com.calvitra.collection.util;

import com.calvitra.collection.exception.SharepointPolicyErrorCode;

/** Maps an HTTP status from SharePoint / Microsoft Graph to the code the user is told. */
public final class SharepointUpstreamErrors {

  private SharepointUpstreamErrors() {
  }

  public static SharepointPolicyErrorCode codeFor(int status) {
    return switch (status) {
      case 401 -> SharepointPolicyErrorCode.SHAREPOINT_UNAUTHORIZED;
      case 403 -> SharepointPolicyErrorCode.SHAREPOINT_ACCESS_DENIED;
      case 429 -> SharepointPolicyErrorCode.SHAREPOINT_THROTTLED;
      default -> SharepointPolicyErrorCode.SHAREPOINT_UPSTREAM_ERROR;
    };
  }
}
