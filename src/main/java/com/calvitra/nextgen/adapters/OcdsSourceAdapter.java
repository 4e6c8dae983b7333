/*
 * Reads one OCDS (Open Contracting Data Standard) publisher, such as Find a Tender: builds and
 * fetches pages of release packages updated in a time window, fetches one compiled record with its
 * releases, says which id looks a release's record up, builds a minimal record from a release when
 * the record cannot be fetched, and gives the public web address of a record.
 */
package com.calvitra.nextgen.adapters;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;
import com.calvitra.nextgen.domain.OcdsRecordResponse;
import com.calvitra.nextgen.domain.OcdsReleasesPageResponse;
import com.calvitra.nextgen.exception.OpportunityException;

import java.time.OffsetDateTime;

public interface OcdsSourceAdapter {

    /** The publisher this adapter reads. */
    OcdsDataSource getSource();

    /** Address of the page of release packages updated between the bounds, continuing at cursor (null: first page). */
    String buildReleasePackagesUrl(OffsetDateTime updatedFrom, OffsetDateTime updatedTo, String cursor);

    /** The releases of one page and the cursor of the next page (null or blank after the last). */
    OcdsReleasesPageResponse fetchReleasePage(String url) throws OpportunityException, InterruptedException;

    /** The id the publisher looks the release's record up by; null or blank when it has none. */
    String getRecordLookupId(OpportunitySearchOcdsRelease release);

    /** The compiled record with this lookup id and all its releases. */
    OcdsRecordResponse fetchRecord(String lookupId) throws OpportunityException;

    /** A record built from the release alone, for when the full record cannot be fetched; null if impossible. */
    OpportunitySearchOcdsRecord synthesizeRecordFromRelease(OcdsDataSource source, OpportunitySearchOcdsRelease release);

    /** The public web page of the record with this ocid. */
    String getPublicRecordURL(String ocid);
}
