/*
 * Keeps the manually entered details row that sits beside each opportunity, keyed by opportunity
 * id, using jOOQ against the OPPORTUNITY_DETAILS_MANUAL table. Inserts and updates take an
 * OpportunityDetailsManualDTO and convert its due date to a UTC offset before writing. Reads join
 * to OPPORTUNITY so that a row is returned only when its opportunity belongs to the given
 * workspace.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;

import com.calvitra.nextgen.domain.OpportunityDetailsManualDTO;

import java.time.ZoneOffset;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class OpportunityDetailsManualRepository implements OpportunityDetailsRepository {

    private final DSLContext dslContext;

    @Autowired
    public OpportunityDetailsManualRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    public void insertOpportunityDetails(OpportunityDetailsManualDTO opportunityDetailsManualDTO) {
        // The record is filled from the DTO's matching properties, but the due date is set again
        // below as the DTO value at UTC. When the DTO has no due date, that column keeps whatever
        // newRecord copied.
        var row = dslContext.newRecord(OPPORTUNITY_DETAILS_MANUAL, opportunityDetailsManualDTO);
        if (opportunityDetailsManualDTO.getDueDate() != null) {
            row.setDueDate(opportunityDetailsManualDTO.getDueDate().atOffset(ZoneOffset.UTC));
        }
        row.store();
    }

    /**
     * Only the customer id and due date are written. A null due date clears the stored one, and a
     * missing opportunity id row changes nothing.
     */
    public void updateOpportunityDetails(OpportunityDetailsManualDTO dto) {
        dslContext
                .update(OPPORTUNITY_DETAILS_MANUAL)
                .set(OPPORTUNITY_DETAILS_MANUAL.CUSTOMER_ID, dto.getCustomerId())
                .set(OPPORTUNITY_DETAILS_MANUAL.DUE_DATE, dto.getDueDate() == null ? null : dto.getDueDate().atOffset(ZoneOffset.UTC))
                .where(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(dto.getOpportunityId()))
                .execute();
    }

    /**
     * Overwrites just the external link for the opportunity's row; passing null clears it.
     */
    public void writeLegacyExternalLink(int opportunityId, String externalLink) {
        dslContext
                .update(OPPORTUNITY_DETAILS_MANUAL)
                .set(OPPORTUNITY_DETAILS_MANUAL.EXTERNAL_LINK, externalLink)
                .where(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(opportunityId))
                .execute();
    }

    /**
     * Arguments are opportunity id then workspace id. The inner join returns empty when the
     * opportunity exists but is in another workspace, so callers cannot read across workspaces.
     */
    public Optional<OpportunityDetailsManualDTO> getOpportunityDetailsByOpportunityId(Integer opportunityId, Integer workspaceId) {
        return dslContext
                .select(OPPORTUNITY_DETAILS_MANUAL.fields())
                .from(OPPORTUNITY_DETAILS_MANUAL)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID))
                .where(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(opportunityId))
                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .fetchOptionalInto(OpportunityDetailsManualDTO.class);
    }

    /**
     * Removes only the details row; the OPPORTUNITY row itself is left in place.
     */
    @Override
    public void deleteByOpportunityId(int opportunityId) {
        dslContext
                .deleteFrom(OPPORTUNITY_DETAILS_MANUAL)
                .where(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(opportunityId))
                .execute();
    }
}
