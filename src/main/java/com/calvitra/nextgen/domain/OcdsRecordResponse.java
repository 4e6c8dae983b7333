/*
 * One OCDS record fetched by its id, with the releases it was compiled from.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;

import java.util.List;

public record OcdsRecordResponse(OpportunitySearchOcdsRecord record, List<OpportunitySearchOcdsRelease> releases) {
}
