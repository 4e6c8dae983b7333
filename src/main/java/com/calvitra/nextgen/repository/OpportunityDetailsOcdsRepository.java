/*
 * Stores opportunity details that come from OCDS sources and keeps them in step with the shared
 * OPPORTUNITY table through OpportunityRepository. Full inserts and updates write the opportunity
 * row first and then the OPPORTUNITY_DETAILS_OCDS row keyed by its id. For Find a Tender, one
 * query lists each imported opportunity next to the latest matching search record, so callers can
 * compare the stored values with the source values. updateFindATenderFromSource then writes the
 * chosen source values back. The settings check uses a JSON field in FIND_A_TENDER_SETTINGS, both
 * as a global switch and per workspace.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.tables.FindATenderSettings.FIND_A_TENDER_SETTINGS;
import static com.calvitra.documentstore.db.tables.Opportunity.OPPORTUNITY;
import static com.calvitra.documentstore.db.tables.OpportunityDetailsOcds.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.tables.OpportunitySearchOcdsRecord.OPPORTUNITY_SEARCH_OCDS_RECORD;

import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.notification.opportunityupdated.OcdsNotificationCandidate;
import com.calvitra.notification.opportunityupdated.OcdsOpportunitySummary;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@RequiredArgsConstructor
@Repository
public class OpportunityDetailsOcdsRepository implements OpportunityDetailsRepository {

    private final DSLContext dslContext;
    private final OpportunityRepository opportunityRepository;

    /**
     * The opportunity must be inserted first because the details row needs its generated id. The
     * details DTO must be an OpportunityDetailsOcdsDTO, or the cast throws ClassCastException
     * before anything is written.
     */
    public int insertOpportunity(OpportunityFullDTO opportunityFullDTO) {
        var opportunity = opportunityFullDTO.getOpportunityDTO();
        var details = (OpportunityDetailsOcdsDTO) opportunityFullDTO.getOpportunityDetailsDTO();

        var opportunityId = opportunityRepository.insertOpportunity(opportunity);

        details.setOpportunityId(opportunityId);
        insertOpportunityDetails(details);
        return opportunityId;
    }

    /**
     * Updates the opportunity row and then the details row, each matched by its own id. The same
     * cast precondition as insertOpportunity applies.
     */
    public void updateOpportunityDetailsOcds(OpportunityFullDTO opportunityFullDTO) {
        opportunityRepository.updateOpportunity(opportunityFullDTO.getOpportunityDTO());
        updateOpportunityDetails((OpportunityDetailsOcdsDTO) opportunityFullDTO.getOpportunityDetailsDTO());
    }

    public void insertOpportunityDetails(OpportunityDetailsOcdsDTO details) {
        var detailsRecord = dslContext.newRecord(OPPORTUNITY_DETAILS_OCDS);
        detailsRecord.from(details);
        detailsRecord.store();
    }

    /**
     * The SET values come from a record filled from the DTO, so every column the record took from
     * the DTO is written. The opportunity id in the DTO chooses the row.
     */
    public void updateOpportunityDetails(OpportunityDetailsOcdsDTO details) {
        var rec = dslContext.newRecord(OPPORTUNITY_DETAILS_OCDS);
        rec.from(details);

        dslContext
                .update(OPPORTUNITY_DETAILS_OCDS)
                .set(rec)
                .where(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(details.getOpportunityId()))
                .execute();
    }

    /**
     * Unlike the manual repository, the workspace id comes first. The result is empty when the
     * opportunity is missing, has no OCDS details, or belongs to another workspace.
     */
    public Optional<OpportunityDetailsOcdsDTO> getOpportunityDetailsByOpportunityId(int workspaceId, int opportunityId) {
        return dslContext
                .select(OPPORTUNITY_DETAILS_OCDS.fields())
                .from(OPPORTUNITY_DETAILS_OCDS)
                .join(OPPORTUNITY)
                .on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID))
                .where(OPPORTUNITY.ID.eq(opportunityId))
                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .fetchOptionalInto(OpportunityDetailsOcdsDTO.class);
    }

    /**
     * There is no workspace check. fetchOneInto returns null when no row matches and throws if
     * more than one does.
     */
    public com.calvitra.documentstore.db.tables.pojos.OpportunityDetailsOcds findByOpportunityId(int opportunityId) {
        return dslContext
                .select(OPPORTUNITY_DETAILS_OCDS.fields())
                .from(OPPORTUNITY_DETAILS_OCDS)
                .where(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(opportunityId))
                .fetchOneInto(com.calvitra.documentstore.db.tables.pojos.OpportunityDetailsOcds.class);
    }

    // The settings column is JSON; Find a Tender is on when its "enabled" key is "true"
    private static Condition findATenderEnabled() {
        // PostgreSQL ->> extracts the key as text, so a JSON true becomes "true". A missing key
        // gives SQL null, which never equals "true".
        return DSL.field("{0} ->> 'enabled'", String.class, FIND_A_TENDER_SETTINGS.SETTINGS).eq("true");
    }

    /**
     * True if any settings row, for any workspace or none, has the feature enabled.
     */
    public boolean isFindATenderEnabledAnywhere() {
        return dslContext.fetchExists(FIND_A_TENDER_SETTINGS, findATenderEnabled());
    }

    public List<OcdsNotificationCandidate> findFindATenderOpportunitiesWithSourceRecord(String sourceCode) {
        // Inner joins drop opportunities that have no OCDS details or no search record with the
        // same OCID from the given source code. The EXISTS subquery keeps an opportunity when its
        // own workspace is enabled or when an enabled row with a null workspace exists. Columns 3
        // to 6 become the stored summary and 7 to 10 the source summary, in title, status,
        // deadline, documents order. Ordering by id gives a repeatable sequence.
        return dslContext
                .select(
                        OPPORTUNITY.ID,
                        OPPORTUNITY.WORKSPACE_ID,
                        OPPORTUNITY.TITLE,
                        OPPORTUNITY_DETAILS_OCDS.STATUS,
                        OPPORTUNITY_DETAILS_OCDS.SUBMISSION_DEADLINE,
                        OPPORTUNITY_DETAILS_OCDS.DOCUMENTS,
                        OPPORTUNITY_SEARCH_OCDS_RECORD.TITLE,
                        OPPORTUNITY_SEARCH_OCDS_RECORD.STATUS,
                        OPPORTUNITY_SEARCH_OCDS_RECORD.SUBMISSION_DEADLINE,
                        OPPORTUNITY_SEARCH_OCDS_RECORD.DOCUMENTS,
                        OPPORTUNITY_SEARCH_OCDS_RECORD.LATEST_RELEASE_ID,
                        OPPORTUNITY_SEARCH_OCDS_RECORD.LATEST_RELEASE_DATE
                )
                .from(OPPORTUNITY)
                .join(OPPORTUNITY_DETAILS_OCDS)
                .on(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .join(OPPORTUNITY_SEARCH_OCDS_RECORD)
                .on(OPPORTUNITY_SEARCH_OCDS_RECORD.OCID.eq(OPPORTUNITY_DETAILS_OCDS.OCID))
                .and(OPPORTUNITY_SEARCH_OCDS_RECORD.SOURCE_CODE.eq(sourceCode))
                .where(OPPORTUNITY.OPPORTUNITY_SOURCE.eq(EntitySource.FIND_A_TENDER))
                .and(DSL.exists(
                        DSL.selectOne()
                                .from(FIND_A_TENDER_SETTINGS)
                                .where(FIND_A_TENDER_SETTINGS.WORKSPACE_ID.eq(OPPORTUNITY.WORKSPACE_ID)
                                          .or(FIND_A_TENDER_SETTINGS.WORKSPACE_ID.isNull()))
                                .and(findATenderEnabled())
                ))
                .orderBy(OPPORTUNITY.ID)
                .fetch(row -> new OcdsNotificationCandidate(
                        row.value1(),
                        row.value2(),
                        new OcdsOpportunitySummary(
                                row.value3(),
                                row.value4(),
                                row.value5(),
                                row.value6()
                        ),
                        new OcdsOpportunitySummary(
                                row.value7(),
                                row.value8(),
                                row.value9(),
                                row.value10()
                        ),
                        row.value11(),
                        row.value12()
                ));
    }

    /**
     * A null or blank source title never overwrites the stored opportunity title. Status,
     * deadline, documents and release fields are always replaced, even with nulls.
     */
    public void updateFindATenderFromSource(int opportunityId, OcdsOpportunitySummary source, String latestReleaseId, OffsetDateTime latestReleaseDate) {
        if (source.title() != null && !source.title().isBlank()) {
            dslContext
                    .update(OPPORTUNITY)
                    .set(OPPORTUNITY.TITLE, source.title())
                    .where(OPPORTUNITY.ID.eq(opportunityId))
                    .execute();
        }

        // A second, separate statement. It matches by opportunity id, so it updates nothing when
        // the details row is absent.
        dslContext
                .update(OPPORTUNITY_DETAILS_OCDS)
                .set(OPPORTUNITY_DETAILS_OCDS.STATUS, source.status())
                .set(OPPORTUNITY_DETAILS_OCDS.SUBMISSION_DEADLINE, source.submissionDeadline())
                .set(OPPORTUNITY_DETAILS_OCDS.DOCUMENTS, source.documents())
                .set(OPPORTUNITY_DETAILS_OCDS.LATEST_RELEASE_ID, latestReleaseId)
                .set(OPPORTUNITY_DETAILS_OCDS.LATEST_RELEASE_DATE, latestReleaseDate)
                .where(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(opportunityId))
                .execute();
    }

    @Override
    public void deleteByOpportunityId(int opportunityId) {
        // Deletes only the OCDS details row; the opportunity row needs its own removal.
        dslContext
                .deleteFrom(OPPORTUNITY_DETAILS_OCDS)
                .where(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(opportunityId))
                .execute();
    }
}
