/*
 * Reads and writes OPPORTUNITY rows, the tracked opportunities of the pipeline, and loads them
 * together with the details of their source (SAM.gov, OCDS, manual or eBuy). Reads by id are
 * scoped to a workspace unless the name says otherwise; archived opportunities are included.
 * The streams hold a cursor open and must be closed by the caller.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_ARCHIVE_STATUSES;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;

import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.enums.EntityType;
import com.calvitra.documentstore.db.tables.records.OpportunityRecord;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsManualDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;

import java.math.BigDecimal;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class OpportunityRepository {

    private final DSLContext dslContext;

    private Field<String> archiveStatusName() {
        return OPPORTUNITY_ARCHIVE_STATUSES.NAME.as("archive_status_name");
    }

    private OpportunityDTO toDTO(Record record) {
        OpportunityDTO dto = record.into(OPPORTUNITY).into(OpportunityDTO.class);
        if (record.field("archive_status_name") != null) {
            dto.setArchiveStatusName(record.get("archive_status_name", String.class));
        }
        return dto;
    }

    private Optional<OpportunityDTO> findOne(Condition condition) {
        return dslContext.select(OPPORTUNITY.fields()).select(archiveStatusName())
                .from(OPPORTUNITY)
                .leftJoin(OPPORTUNITY_ARCHIVE_STATUSES).on(OPPORTUNITY_ARCHIVE_STATUSES.ID.eq(OPPORTUNITY.ARCHIVE_STATUS_ID))
                .where(condition)
                .fetchOptional(this::toDTO);
    }

    /** The opportunity of the workspace, archived or not. */
    public Optional<OpportunityDTO> getOpportunity(Integer workspaceId, Integer opportunityId) {
        return findOne(OPPORTUNITY.ID.eq(opportunityId).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)));
    }

    /** The opportunity of the workspace, archived or not; null when there is none. */
    public OpportunityDTO findByIdIncludingArchived(int workspaceId, int opportunityId) {
        return getOpportunity(workspaceId, opportunityId).orElse(null);
    }

    public boolean existsById(int opportunityId) {
        return dslContext.fetchExists(OPPORTUNITY, OPPORTUNITY.ID.eq(opportunityId));
    }

    public boolean isTrackedAndNotArchived(int opportunityId) {
        return dslContext.fetchExists(OPPORTUNITY, OPPORTUNITY.ID.eq(opportunityId)
                .and(OPPORTUNITY.TRACKED.isTrue())
                .and(OPPORTUNITY.ARCHIVED_AT.isNull()));
    }

    public Optional<OpportunityDTO> findOpportunityByWorkspaceAndTitleAndSource(int workspaceId, String title,
                                                                                EntitySource source) {
        return findOne(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)
                .and(OPPORTUNITY.TITLE.eq(title))
                .and(OPPORTUNITY.OPPORTUNITY_SOURCE.eq(source)));
    }

    public Optional<OpportunityDTO> findOpportunityByWorkspaceIdAndTitleAndSourceAndIdNot(int workspaceId, String title,
                                                                                          EntitySource source,
                                                                                          Integer opportunityId) {
        return dslContext.select(OPPORTUNITY.fields()).select(archiveStatusName())
                .from(OPPORTUNITY)
                .leftJoin(OPPORTUNITY_ARCHIVE_STATUSES).on(OPPORTUNITY_ARCHIVE_STATUSES.ID.eq(OPPORTUNITY.ARCHIVE_STATUS_ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY.TITLE.eq(title))
                .and(OPPORTUNITY.OPPORTUNITY_SOURCE.eq(source))
                .and(OPPORTUNITY.ID.ne(opportunityId))
                .limit(1)
                .fetchOptional(this::toDTO);
    }

    /** Inserts the row and returns its generated id. */
    public int insertOpportunity(OpportunityDTO opportunity) {
        OpportunityRecord record = dslContext.newRecord(OPPORTUNITY);
        record.from(opportunity);
        record.changed(OPPORTUNITY.ID, false);
        record.setTrackedDate(opportunity.getTrackedDate() == null ? null
                : opportunity.getTrackedDate().atOffset(ZoneOffset.UTC));
        record.store();
        return record.getId();
    }

    /** Rewrites the opportunity's own columns (not its archive state) by id. */
    public void updateOpportunity(OpportunityDTO opportunity) {
        dslContext.update(OPPORTUNITY)
                .set(OPPORTUNITY.TITLE, opportunity.getTitle())
                .set(OPPORTUNITY.DESCRIPTION, opportunity.getDescription())
                .set(OPPORTUNITY.OPPORTUNITY_TYPE, opportunity.getOpportunityType() == null ? null
                        : EntityType.valueOf(opportunity.getOpportunityType()))
                .set(OPPORTUNITY.OPPORTUNITY_SOURCE, opportunity.getOpportunitySource() == null ? null
                        : EntitySource.valueOf(opportunity.getOpportunitySource()))
                .set(OPPORTUNITY.TRACKED, opportunity.getTracked())
                .set(OPPORTUNITY.TRACKED_BY, opportunity.getTrackedBy())
                .set(OPPORTUNITY.TRACKED_DATE, opportunity.getTrackedDate() == null ? null
                        : opportunity.getTrackedDate().atOffset(ZoneOffset.UTC))
                .set(OPPORTUNITY.BESTFIT, opportunity.getBestfit())
                .set(OPPORTUNITY.ESTIMATED_VALUE, opportunity.getEstimatedValue())
                .set(OPPORTUNITY.ESTIMATED_VALUE_CURRENCY, opportunity.getEstimatedValueCurrency())
                .set(OPPORTUNITY.EXTERNAL_LINK, opportunity.getExternalLink())
                .where(OPPORTUNITY.ID.eq(opportunity.getId()))
                .execute();
    }

    /** Writes the user-entered estimate, its currency and the external link. */
    public void updateUserFields(Integer workspaceId, Integer opportunityId, BigDecimal estimatedValue,
                                 String estimatedValueCurrency, String externalLink) {
        dslContext.update(OPPORTUNITY)
                .set(OPPORTUNITY.ESTIMATED_VALUE, estimatedValue)
                .set(OPPORTUNITY.ESTIMATED_VALUE_CURRENCY, estimatedValueCurrency)
                .set(OPPORTUNITY.EXTERNAL_LINK, externalLink)
                .where(OPPORTUNITY.ID.eq(opportunityId))
                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /** The opportunity with its source details; null when there is none. */
    public OpportunityFullDTO findFullById(int opportunityId) {
        return dslContext.selectFrom(OPPORTUNITY)
                .where(OPPORTUNITY.ID.eq(opportunityId))
                .fetchOptional()
                .map(this::withDetails)
                .orElse(null);
    }

    /** A UK tender opportunity of the workspace whose details carry this ocid. */
    public Optional<OpportunityFullDTO> findEntityByWorkspaceIdAndExternalId(int workspaceId, String externalId) {
        return dslContext.select(OPPORTUNITY.fields())
                .from(OPPORTUNITY)
                .join(OPPORTUNITY_DETAILS_OCDS).on(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY_DETAILS_OCDS.EXTERNAL_ID.eq(externalId).or(OPPORTUNITY_DETAILS_OCDS.OCID.eq(externalId)))
                .orderBy(OPPORTUNITY.ID)
                .limit(1)
                .fetchOptional(r -> withDetails(r.into(OPPORTUNITY)));
    }

    public Stream<OpportunityFullDTO> streamAllByWorkspaceAndSource(int workspaceId, EntitySource source) {
        return stream(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId).and(OPPORTUNITY.OPPORTUNITY_SOURCE.eq(source)));
    }

    /** US government opportunities from SAM.gov or entered manually. */
    public Stream<OpportunityFullDTO> streamSamGovAndManualUsGovConByWorkspace(int workspaceId) {
        return stream(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)
                .and(OPPORTUNITY.OPPORTUNITY_TYPE.eq(EntityType.US_GOV_CON))
                .and(OPPORTUNITY.OPPORTUNITY_SOURCE.in(EntitySource.SAM_GOV, EntitySource.MANUAL)));
    }

    /** UK tender opportunities from an OCDS source or entered manually. */
    public Stream<OpportunityFullDTO> streamOcdsAndManualOcdsByWorkspace(int workspaceId) {
        return stream(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)
                .and(OPPORTUNITY.OPPORTUNITY_TYPE.eq(EntityType.OCDS))
                .and(OPPORTUNITY.OPPORTUNITY_SOURCE.in(EntitySource.FIND_A_TENDER, EntitySource.MANUAL)));
    }

    private Stream<OpportunityFullDTO> stream(Condition condition) {
        return dslContext.selectFrom(OPPORTUNITY)
                .where(condition)
                .orderBy(OPPORTUNITY.ID)
                .fetchStream()
                .map(this::withDetails);
    }

    /**
     * Loads the details table of the opportunity's source: manual details win when present, then
     * the type decides between OCDS and US government (SAM.gov or eBuy) details.
     */
    private OpportunityFullDTO withDetails(OpportunityRecord record) {
        OpportunityDTO dto = record.into(OpportunityDTO.class);
        OpportunityFullDTO full = new OpportunityFullDTO();
        full.setOpportunityDTO(dto);
        full.setOpportunityDetailsDTO(loadDetails(record));
        return full;
    }

    private OpportunityDetailsDTO loadDetails(OpportunityRecord record) {
        int id = record.getId();
        if (record.getOpportunityType() == EntityType.SIMPLE) {
            return dslContext.selectFrom(OPPORTUNITY_DETAILS_MANUAL)
                    .where(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(id))
                    .fetchOptionalInto(OpportunityDetailsManualDTO.class).orElse(null);
        }
        if (record.getOpportunityType() == EntityType.OCDS) {
            return dslContext.selectFrom(OPPORTUNITY_DETAILS_OCDS)
                    .where(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(id))
                    .fetchOptionalInto(OpportunityDetailsOcdsDTO.class).orElse(null);
        }
        if (record.getOpportunitySource() == EntitySource.EBUY) {
            return dslContext.select(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID, OPPORTUNITY_DETAILS_EBUY.REQUEST_ID)
                    .from(OPPORTUNITY_DETAILS_EBUY)
                    .where(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(id))
                    .fetchOptional(r -> OpportunityDetailsDTO.builder()
                            .opportunityId(r.value1())
                            .externalId(r.value2() == null ? null : String.valueOf(r.value2()))
                            .build())
                    .orElse(null);
        }
        return dslContext.selectFrom(OPPORTUNITY_DETAILS_SAM_GOV)
                .where(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(id))
                .fetchOptionalInto(OpportunityDetailsSamGovDTO.class).orElse(null);
    }
}
