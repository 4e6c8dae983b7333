/*
 * Keeps the OCDS releases seen while syncing the UK tender sources: each release (by source and
 * release id) is stored once; releases whose ocid has no stored record any more are purged after a
 * sync.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RECORD;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_OCDS_RELEASE;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class OpportunitySearchOcdsReleaseRepository {

    private final DSLContext dslContext;

    /** Stores the release unless one with the same source and release id is stored; true when stored. */
    public boolean insertIfNotExists(OpportunitySearchOcdsRelease release) {
        var t = OPPORTUNITY_SEARCH_OCDS_RELEASE;
        int inserted = dslContext.insertInto(t, t.SOURCE_CODE, t.OCID, t.RELEASE_ID, t.RELEASE_DATE, t.PUBLISHED_DATE,
                        t.STATUS, t.BUYER_NAME, t.CPV_CODE)
                .select(DSL.select(DSL.val(release.getSourceCode()), DSL.val(release.getOcid()),
                                DSL.val(release.getReleaseId()), DSL.val(release.getReleaseDate()),
                                DSL.val(release.getPublishedDate()), DSL.val(release.getStatus()),
                                DSL.val(release.getBuyerName()), DSL.val(release.getCpvCode()))
                        .whereNotExists(DSL.selectOne().from(t)
                                .where(t.SOURCE_CODE.eq(release.getSourceCode()))
                                .and(t.RELEASE_ID.eq(release.getReleaseId()))))
                .execute();
        return inserted > 0;
    }

    /** Removes the releases whose ocid has no stored record of the same source; returns how many. */
    public int deleteOrphanedReleases() {
        var t = OPPORTUNITY_SEARCH_OCDS_RELEASE;
        var r = OPPORTUNITY_SEARCH_OCDS_RECORD;
        return dslContext.deleteFrom(t)
                .whereNotExists(DSL.selectOne().from(r)
                        .where(r.SOURCE_CODE.eq(t.SOURCE_CODE))
                        .and(r.OCID.eq(t.OCID)))
                .execute();
    }
}
