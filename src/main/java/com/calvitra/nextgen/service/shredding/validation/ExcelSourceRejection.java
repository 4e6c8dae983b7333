/*
 * Lists the reasons an Excel source is refused for shredding, each with a message for users. The
 * code is the constant's name, so renaming a constant changes the code callers see.
 */
package com.calvitra.nextgen.service.shredding.validation;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum ExcelSourceRejection {

  FILE_TYPE_NOT_SUPPORTED("This file type can't be shredded. "
      + "Excel workbooks must be .xls, .xlsx or .xlsm files."),

  FILE_UNREADABLE("This workbook couldn't be read. It may be password-protected or damaged."),

  NO_CONTENT_FOUND("No content was found in this workbook, so there's nothing to shred.");

  private final String userMessage;

  public String getCode() {
    return name();
  }
}
