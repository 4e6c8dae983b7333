/*
 * Response for the archived-by-reason view: the period's archived total, the currency its values
 * use, and one breakdown entry per reason.
 */
package com.calvitra.capture.dashboard.dto;

import java.math.BigDecimal;
import java.util.List;

/**
 * Outcomes of everything archived inside the reporting period: a period-wide
 * total plus one count/value entry per archive reason.
 */
public record ArchivedByReasonResponse(
    int totalArchivedCount,
    String currency,
    List<ArchivedByReasonResponse.ReasonBreakdownDTO> reasons) {
  public record ReasonBreakdownDTO(int statusId, String statusName, int count, BigDecimal value) {}
}
