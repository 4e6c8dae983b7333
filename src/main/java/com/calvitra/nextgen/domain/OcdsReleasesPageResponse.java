/*
 * One page of OCDS releases and the cursor of the next page (null or blank on the last page).
 */
package com.calvitra.nextgen.domain;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;

import java.util.List;

public record OcdsReleasesPageResponse(List<OpportunitySearchOcdsRelease> releases, String cursor) {
}
