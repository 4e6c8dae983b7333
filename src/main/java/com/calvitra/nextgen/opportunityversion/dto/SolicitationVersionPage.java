/*
 * One page of solicitation versions; total counts the whole history.
 */
package com.calvitra.nextgen.opportunityversion.dto;

import java.util.List;

public record SolicitationVersionPage(int total, List<SolicitationVersionRow> rows) {
}
