/*
 * Stores SAM.gov opportunities across two tables through jOOQ: a general OPPORTUNITY row and an
 * OPPORTUNITY_DETAILS_SAM_GOV row linked to it by OPPORTUNITY_ID. Inserts write the parent first,
 * because the details row needs the parent's generated id. Lookups join the two tables and filter
 * on the parent's workspace. Updates write each table separately. The injected
 * StyleGuideRepository is used only to pick the workspace's default style guide when an
 * opportunity is created.
 */
package com.calvitra.nextgen.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.tables.records.OpportunityDetailsSamGovRecord;
import com.calvitra.documentstore.db.tables.records.OpportunityRecord;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.styleguide.repository.StyleGuideRepository;

import java.sql.SQLException;
import java.time.ZoneOffset;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Repository
public class OpportunityDetailsSamGovRepository implements OpportunityDetailsRepository {

    private final DSLContext dslContext;
    private final StyleGuideRepository styleGuideRepository;

    @Autowired
    public OpportunityDetailsSamGovRepository(DSLContext dslContext, StyleGuideRepository styleGuideRepository) {
        this.dslContext = dslContext;
        this.styleGuideRepository = styleGuideRepository;
    }

    /**
     * The EXISTS subquery limits the update to opportunities whose source is MANUAL. For any other
     * source, or an unknown id, zero rows change and nothing signals it.
     */
    public void writeLegacyManualLink(int opportunityId, String externalLink) {
        dslContext.update(Tables.OPPORTUNITY_DETAILS_SAM_GOV)
                .set(Tables.OPPORTUNITY_DETAILS_SAM_GOV.LINK, externalLink)
                .where(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(opportunityId))
                .andExists(dslContext.selectOne().from(Tables.OPPORTUNITY)
                        .where(Tables.OPPORTUNITY.ID.eq(opportunityId))
                        .and(Tables.OPPORTUNITY.OPPORTUNITY_SOURCE.eq(EntitySource.MANUAL)))
                .execute();
    }

    // insertOpportunity inserts a new opportunity with details for SAM.gov
    public int insertOpportunity(OpportunityFullDTO opportunityFullDTO) {
        OpportunityRecord opportunityRecord = dslContext.newRecord(Tables.OPPORTUNITY);
        opportunityRecord.from(opportunityFullDTO.getOpportunityDTO());
        // Set style guide to default for workspace
        opportunityRecord.setStyleGuideId(styleGuideRepository.findDefaultId(opportunityFullDTO.getOpportunityDTO().getWorkspaceId()));
        // On a new record, store() inserts the row, so after this call the generated id is
        // available to read. The details row below depends on that id.
        opportunityRecord.store();
        int opportunityId = opportunityRecord.getId();

        OpportunityDetailsSamGovRecord detailsRecord = dslContext.newRecord(Tables.OPPORTUNITY_DETAILS_SAM_GOV);
        detailsRecord.from(opportunityFullDTO.getOpportunityDetailsDTO());
        // Overwrites any opportunity id the details DTO carried, so the details row always links
        // to the parent inserted just above.
        detailsRecord.setOpportunityId(opportunityId);
        detailsRecord.store();

        return opportunityId;
    }

    @Transactional
    public void deleteOpportunityDetailsSamGovCon(int workspaceId, String externalId) throws SQLException {
        try {
            // The lookup is by external id within the given workspace. fetchOneInto returns null when
            // no row matches and throws when more than one matches; that exception is caught and
            // wrapped below.
            Integer opportunityId =  dslContext
                    .select(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID)
                    .from(Tables.OPPORTUNITY_DETAILS_SAM_GOV)
                    .join(Tables.OPPORTUNITY)
                    .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID))
                    .where(Tables.OPPORTUNITY_DETAILS_SAM_GOV.EXTERNAL_ID.eq(externalId))
                    .and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                    .fetchOneInto(Integer.class);
            // An unknown external id is a quiet no-op, not an error.
            if (opportunityId == null) return;
            
            // The workspace filter means an opportunity owned by another workspace is left alone.
            // Only the OPPORTUNITY row is deleted by this statement.
            dslContext.deleteFrom(Tables.OPPORTUNITY)
                    .where(Tables.OPPORTUNITY.ID.eq(opportunityId))
                    .and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                    .execute();
        } catch (Exception e) {
            // Every failure, including a lookup that matches too many rows, surfaces as a checked
            // SQLException with the original cause attached.
            throw new SQLException("Error deleting nextgen entity", e);
        }
    }

    public Optional<OpportunityFullDTO> findByExternalIdAndWorkspace(String externalId, Integer workspaceId) {
        return dslContext
                .select(Tables.OPPORTUNITY_DETAILS_SAM_GOV, Tables.OPPORTUNITY)
                .from(Tables.OPPORTUNITY_DETAILS_SAM_GOV)
                .join(Tables.OPPORTUNITY)
                .on(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
                .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.OPPORTUNITY_DETAILS_SAM_GOV.EXTERNAL_ID.eq(externalId))
                .fetchOptional(record -> {
                    // Record values follow the select order: value1 is the details record and
                    // value2 is the opportunity record. fetchOptional is empty when nothing joins
                    // and throws if several rows match.
                    OpportunityDTO opportunityDTO = record.value2().into(OpportunityDTO.class);
                    OpportunityDetailsSamGovDTO detailsDTO = record.value1().into(OpportunityDetailsSamGovDTO.class);
                    OpportunityFullDTO fullDTO = new OpportunityFullDTO();
                    fullDTO.setOpportunityDTO(opportunityDTO);
                    fullDTO.setOpportunityDetailsDTO(detailsDTO);
                    return fullDTO;
                });
    }

    /**
     * Rewrites the opportunity's columns by id, including WORKSPACE_ID. The DTO must therefore
     * carry its current workspace, or the row moves to whatever value it holds.
     */
    public void updateOpportunityDetailsSamGov(OpportunityFullDTO opportunityFullDTO) {
        dslContext.update(Tables.OPPORTUNITY)
                .set(Tables.OPPORTUNITY.TITLE, opportunityFullDTO.getOpportunityDTO().getTitle())
                .set(Tables.OPPORTUNITY.BESTFIT, opportunityFullDTO.getOpportunityDTO().getBestfit())
                .set(Tables.OPPORTUNITY.TRACKED, opportunityFullDTO.getOpportunityDTO().getTracked())
                .set(Tables.OPPORTUNITY.TRACKED_BY, opportunityFullDTO.getOpportunityDTO().getTrackedBy())
                .set(Tables.OPPORTUNITY.TRACKED_DATE,
                        opportunityFullDTO.getOpportunityDTO().getTrackedDate() ==
                                null ? null : opportunityFullDTO.getOpportunityDTO().getTrackedDate().atOffset(ZoneOffset.UTC))
                .set(Tables.OPPORTUNITY.DESCRIPTION, opportunityFullDTO.getOpportunityDTO().getDescription())
                .set(Tables.OPPORTUNITY.WORKSPACE_ID, opportunityFullDTO.getOpportunityDTO().getWorkspaceId())
                .set(Tables.OPPORTUNITY.BESTFIT, opportunityFullDTO.getOpportunityDTO().getBestfit())
                .where(Tables.OPPORTUNITY.ID.eq(opportunityFullDTO.getOpportunityDTO().getId()))
                .execute();

        // The cast fails with ClassCastException if the details DTO is not the SAM.gov type.
        OpportunityDetailsSamGovDTO details = (OpportunityDetailsSamGovDTO) opportunityFullDTO.getOpportunityDetailsDTO();
        // newRecord copies the DTO's matching fields into a record, and update() issues an UPDATE
        // keyed on the table's primary key. The DTO must therefore hold that key, and the other
        // fields overwrite the stored values.
        OpportunityDetailsSamGovRecord rec = dslContext.newRecord(Tables.OPPORTUNITY_DETAILS_SAM_GOV, details);
        rec.update();
    }

    /**
     * The join exists only for the workspace check: details belonging to another workspace's
     * opportunity come back empty.
     */
    public Optional<OpportunityDetailsSamGovDTO> getOpportunityDetailsByOpportunityId(Integer workspaceId, Integer opportunityId) {
        return dslContext
                .select(Tables.OPPORTUNITY_DETAILS_SAM_GOV.fields())
                .from(Tables.OPPORTUNITY_DETAILS_SAM_GOV)
                .join(Tables.OPPORTUNITY)
                .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID))
                .where(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(opportunityId))
                .and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .fetchOptionalInto(OpportunityDetailsSamGovDTO.class);
    }

    /**
     * Same record-based update as above, but with no workspace check; the primary key in the DTO
     * alone picks the row.
     */
    public void updateOpportunityDetails(OpportunityDetailsSamGovDTO dto) {
        OpportunityDetailsSamGovRecord rec = dslContext.newRecord(Tables.OPPORTUNITY_DETAILS_SAM_GOV, dto);
        rec.update();
    }

    /**
     * Unlike insertOpportunity, the opportunity id is not set here. It must already be present in
     * the DTO.
     */
    public void insertOpportunityDetails(OpportunityDetailsSamGovDTO dto){
        OpportunityDetailsSamGovRecord detailsRecord = dslContext.newRecord(Tables.OPPORTUNITY_DETAILS_SAM_GOV);
        detailsRecord.from(dto);
        detailsRecord.store();
    }

    @Override
    public void deleteByOpportunityId(int opportunityId) {
        dslContext.deleteFrom(Tables.OPPORTUNITY_DETAILS_SAM_GOV)
                .where(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(opportunityId))
                .execute();
    }
}
