/*
 * One page of opportunity versions; total counts the whole history.
 */
package com.calvitra.nextgen.opportunityversion.dto;

import java.util.List;

public record OpportunityVersionPage(int total, List<OpportunityVersionRow> rows) {
}
