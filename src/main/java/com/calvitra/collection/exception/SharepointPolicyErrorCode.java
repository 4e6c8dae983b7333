/*
 * Maps each reason a SharePoint operation can be refused to the HTTP status and the text shown to
 * the user. SharepointPolicyException takes one of these codes and uses its user message when it
 * gets no message of its own.
 */
package com.calvitra.collection.exception;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;

/** Why a SharePoint operation was refused, with the status and message the user gets. */
@Getter
@RequiredArgsConstructor
public enum SharepointPolicyErrorCode {

  /**
   * Settings that cannot be read give 503, a temporary condition the user is asked to retry. A
   * site the administrator disallows gives 403 instead.
   */
  SHAREPOINT_POLICY_UNAVAILABLE(HttpStatus.SERVICE_UNAVAILABLE,
      "The SharePoint settings could not be read. Please try again later."),
  SHAREPOINT_SITE_NOT_ALLOWED(HttpStatus.FORBIDDEN, "This SharePoint site is not allowed by your administrator."),
  SHAREPOINT_INVALID_PATH(HttpStatus.BAD_REQUEST, "The SharePoint file location is not valid."),
  /**
   * A 401 asks the user to sign in again. ACCESS_DENIED's 403 means the signed-in user has no
   * rights to the file.
   */
  SHAREPOINT_UNAUTHORIZED(HttpStatus.UNAUTHORIZED, "Please sign in to SharePoint again."),
  SHAREPOINT_ACCESS_DENIED(HttpStatus.FORBIDDEN, "You do not have access to this SharePoint file."),
  SHAREPOINT_THROTTLED(HttpStatus.TOO_MANY_REQUESTS, "SharePoint is busy. Please try again in a moment."),
  SHAREPOINT_UPSTREAM_ERROR(HttpStatus.BAD_GATEWAY, "SharePoint could not be reached. Please try again.");

  private final HttpStatus status;
  private final String userMessage;
}
