/*
 * Turns a DocumentTitleErrorCode into an ErrorResponse for the title field, carrying the code's
 * user message and its code string.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.exception.DocumentTitleErrorCode;
import com.calvitra.response.ErrorResponse;

import lombok.Getter;

@Getter
public class DocumentTitleErrorResponse extends ErrorResponse {

  private static final String TITLE_FIELD = "title";
  private final String errorCode;

  private DocumentTitleErrorResponse(DocumentTitleErrorCode code) {
    super(TITLE_FIELD, code.getUserMessage());
    this.errorCode = code.getCode();
  }

  /**
   * The only way to create one, since the constructor is private.
   */
  public static DocumentTitleErrorResponse from(DocumentTitleErrorCode code) {
    return new DocumentTitleErrorResponse(code);
  }
}
