/*
 * Request body for a formula check, with size limits on every list and string. Only columns must
 * be present.
 */
package com.calvitra.shredformula.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

public record FormulaCheckRequest(
    @NotNull @Size(max = 500) List<@Valid @NotNull FormulaColumnDto> columns,
    @Size(max = 255) String target,
    @Size(max = 4000) String formula,
    @Size(max = 500) List<@NotNull String> deleting
) {

  /**
   * Returns an immutable empty list when deleting was omitted; a supplied list is returned as is.
   */
  public List<String> deletingOrEmpty() {
    return deleting == null ? List.of() : deleting;
  }
}
