/*
 * Keeps, for each opportunity, a record of the last SAM.gov notice imported into it, stored as at
 * most one row per opportunity in a state table. findSourceState reads that row back.
 * saveLastImportedNoticeId writes it as an upsert, copying the notice's posted date and origin
 * from the search table inside the same statement.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SEARCH_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_SOURCE_STATE_SAM_GOV;

import com.calvitra.notification.opportunityupdated.SourceState;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class OpportunitySourceSamGovRepository {

    private final DSLContext dslContext;

    /**
     * Empty until saveLastImportedNoticeId has run at least once for this opportunity.
     */
    public Optional<SourceState> findSourceState(int opportunityId) {
        return dslContext
                .select(OPPORTUNITY_SOURCE_STATE_SAM_GOV.LAST_IMPORTED_NOTICE_ID,
                        OPPORTUNITY_SOURCE_STATE_SAM_GOV.LAST_IMPORTED_POSTED_DATE,
                        OPPORTUNITY_SOURCE_STATE_SAM_GOV.LAST_IMPORTED_ORIGIN)
                .from(OPPORTUNITY_SOURCE_STATE_SAM_GOV)
                .where(OPPORTUNITY_SOURCE_STATE_SAM_GOV.OPPORTUNITY_ID.eq(opportunityId))
                .fetchOptional(r -> new SourceState(
                        r.value1(),
                        r.value2(),
                        r.value3()));
    }

    public void saveLastImportedNoticeId(int opportunityId, String noticeId) {
        // This is a scalar subquery evaluated in the database. It uses the posted date, or the
        // created date when the posted date is null. It yields NULL if no search row has this
        // notice id, and the database raises an error if more than one does.
        Field<OffsetDateTime> postedDate = DSL.field(
                DSL.select(DSL.coalesce(OPPORTUNITY_SEARCH_SAM_GOV.POSTED_DATE,
                                OPPORTUNITY_SEARCH_SAM_GOV.CREATED_DATE))
                        .from(OPPORTUNITY_SEARCH_SAM_GOV)
                        .where(OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID.eq(noticeId)));

        // Same notice lookup as above. It yields NULL for an unknown notice.
        Field<String> origin = DSL.field(
                DSL.select(OPPORTUNITY_SEARCH_SAM_GOV.ORIGIN)
                        .from(OPPORTUNITY_SEARCH_SAM_GOV)
                        .where(OPPORTUNITY_SEARCH_SAM_GOV.NOTICE_ID.eq(noticeId)));

        // ON CONFLICT on OPPORTUNITY_ID makes the first call insert and later calls overwrite,
        // which relies on a unique constraint on that column. UPDATED_AT takes the application
        // clock, not the database's.
        dslContext
                .insertInto(OPPORTUNITY_SOURCE_STATE_SAM_GOV)
                .set(OPPORTUNITY_SOURCE_STATE_SAM_GOV.OPPORTUNITY_ID, opportunityId)
                .set(OPPORTUNITY_SOURCE_STATE_SAM_GOV.LAST_IMPORTED_NOTICE_ID, noticeId)
                .set(OPPORTUNITY_SOURCE_STATE_SAM_GOV.LAST_IMPORTED_POSTED_DATE, postedDate)
                .set(OPPORTUNITY_SOURCE_STATE_SAM_GOV.LAST_IMPORTED_ORIGIN, origin)
                .set(OPPORTUNITY_SOURCE_STATE_SAM_GOV.UPDATED_AT, OffsetDateTime.now())
                .onConflict(OPPORTUNITY_SOURCE_STATE_SAM_GOV.OPPORTUNITY_ID)
                .doUpdate()
                .set(OPPORTUNITY_SOURCE_STATE_SAM_GOV.LAST_IMPORTED_NOTICE_ID, noticeId)
                .set(OPPORTUNITY_SOURCE_STATE_SAM_GOV.LAST_IMPORTED_POSTED_DATE, postedDate)
                .set(OPPORTUNITY_SOURCE_STATE_SAM_GOV.LAST_IMPORTED_ORIGIN, origin)
                .set(OPPORTUNITY_SOURCE_STATE_SAM_GOV.UPDATED_AT, OffsetDateTime.now())
                .execute();
    }
}
