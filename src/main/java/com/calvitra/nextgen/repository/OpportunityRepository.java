/*
 * Reads and writes OPPORTUNITY rows, the tracked opportunities of the pipeline, and loads them
 * together with the details of their source (SAM.gov, OCDS, manual or eBuy). Reads by id are
 * scoped to a workspace unless the name says otherwise; archived opportunities are included.
 * The streams hold a cursor open and must be closed by the caller.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.KANBAN_COLUMNS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_KANBAN_POSITION;
import static com.calvitra.documentstore.db.Tables.TA_ANALYSES;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_ARCHIVE_STATUSES;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;

import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.enums.EntityType;
import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.records.OpportunityRecord;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.nextgen.domain.BestFitResponse;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsManualDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Reads and writes OPPORTUNITY rows and assembles richer views of them: single rows carrying their
 * archive status name, full records paired with the details row of their source, stage names from
 * the kanban board, and Best Fit summaries with alignment scores. Lookups build a jOOQ Condition
 * and hand it to findOne for a single row or to stream for an id-ordered cursor, which feed the
 * toDTO and withDetails mappers. Each full record costs one extra query, because loadDetails picks
 * a details table from type and source and queries it on its own. Archiving and unarchiving only
 * touch rows in the opposite state, so repeated calls leave the first archive data as it was.
 */
@Repository
@RequiredArgsConstructor
public class OpportunityRepository {

    private final DSLContext dslContext;

    /**
     * The alias gives toDTO a fixed label to read the status name by, whatever other columns the
     * select carries.
     */
    private Field<String> archiveStatusName() {
        return OPPORTUNITY_ARCHIVE_STATUSES.NAME.as("archive_status_name");
    }

    /**
     * OPPORTUNITY's own columns are copied first; the status name is copied only when the select
     * included the aliased column, and it stays null when the left join found no status.
     */
    private OpportunityDTO toDTO(Record record) {
        OpportunityDTO dto = record.into(OPPORTUNITY).into(OpportunityDTO.class);
        if (record.field("archive_status_name") != null) {
            dto.setArchiveStatusName(record.get("archive_status_name", String.class));
        }
        return dto;
    }

    /**
     * The left join keeps opportunities without an archive status; fetchOptional throws if the
     * condition matches more than one row, so the condition has to single out at most one.
     */
    private Optional<OpportunityDTO> findOne(Condition condition) {
        return dslContext.select(OPPORTUNITY.fields()).select(archiveStatusName())
                .from(OPPORTUNITY)
                .leftJoin(OPPORTUNITY_ARCHIVE_STATUSES).on(OPPORTUNITY_ARCHIVE_STATUSES.ID.eq(OPPORTUNITY.ARCHIVE_STATUS_ID))
                .where(condition)
                .fetchOptional(this::toDTO);
    }

    /** The opportunity of the workspace, archived or not. */
    public Optional<OpportunityDTO> getOpportunity(Integer workspaceId, Integer opportunityId) {
        // Both id and workspace must match, so an id from another workspace gives an empty
        // Optional.
        return findOne(OPPORTUNITY.ID.eq(opportunityId).and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)));
    }

    /** The opportunity of the workspace, archived or not; null when there is none. */
    public OpportunityDTO findByIdIncludingArchived(int workspaceId, int opportunityId) {
        return getOpportunity(workspaceId, opportunityId).orElse(null);
    }

    /**
     * Checks the id alone, with no workspace scope and whatever the tracking or archive state.
     */
    public boolean existsById(int opportunityId) {
        return dslContext.fetchExists(OPPORTUNITY, OPPORTUNITY.ID.eq(opportunityId));
    }

    public boolean isTrackedAndNotArchived(int opportunityId) {
        // True only when the row exists, TRACKED is true and ARCHIVED_AT is null; a null TRACKED
        // does not satisfy isTrue, so it counts as untracked.
        return dslContext.fetchExists(OPPORTUNITY, OPPORTUNITY.ID.eq(opportunityId)
                .and(OPPORTUNITY.TRACKED.isTrue())
                .and(OPPORTUNITY.ARCHIVED_AT.isNull()));
    }

    public Optional<OpportunityDTO> findOpportunityByWorkspaceAndTitleAndSource(int workspaceId, String title,
                                                                                EntitySource source) {
        // Goes through findOne with no limit, so two opportunities of the workspace with the same
        // title and source make the call throw rather than return one of them.
        return findOne(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)
                .and(OPPORTUNITY.TITLE.eq(title))
                .and(OPPORTUNITY.OPPORTUNITY_SOURCE.eq(source)));
    }

    public Optional<OpportunityDTO> findOpportunityByWorkspaceIdAndTitleAndSourceAndIdNot(int workspaceId, String title,
                                                                                          EntitySource source,
                                                                                          Integer opportunityId) {
        // Finds an opportunity of the workspace with the same title and source other than
        // opportunityId; limit(1) lets several such rows return one without an error.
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
        // An attached record lets store() issue the INSERT and read the generated key back into
        // the record.
        OpportunityRecord record = dslContext.newRecord(OPPORTUNITY);
        record.from(opportunity);
        // Marking ID unchanged keeps it out of the insert, so the database generates the id even
        // when the DTO carries one.
        record.changed(OPPORTUNITY.ID, false);
        // The DTO's tracked date carries no offset of its own and is stored as UTC; a null date
        // stays null.
        record.setTrackedDate(opportunity.getTrackedDate() == null ? null
                : opportunity.getTrackedDate().atOffset(ZoneOffset.UTC));
        record.store();
        // After store() the record holds the id the database generated.
        return record.getId();
    }

    /** Rewrites the opportunity's own columns (not its archive state) by id. */
    public void updateOpportunity(OpportunityDTO opportunity) {
        // Matches by id alone, with no workspace check, and writes every listed column even when
        // the DTO field is null; the archive columns are left as they are.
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
        // Scoped to the workspace, so an id from another workspace updates nothing; null arguments
        // clear their columns.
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
        // Not scoped to a workspace; a missing id gives null rather than an empty Optional.
        return dslContext.selectFrom(OPPORTUNITY)
                .where(OPPORTUNITY.ID.eq(opportunityId))
                .fetchOptional()
                .map(this::withDetails)
                .orElse(null);
    }

    /** A UK tender opportunity of the workspace whose details carry this ocid. */
    public Optional<OpportunityFullDTO> findEntityByWorkspaceIdAndExternalId(int workspaceId, String externalId) {
        // The inner join drops opportunities without an OCDS details row; externalId may match
        // either EXTERNAL_ID or OCID, and ordering by id makes the lowest matching id win.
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
        // Both the type and one of the two sources must match, so an eBuy or SIMPLE opportunity of
        // the workspace is left out.
        return stream(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)
                .and(OPPORTUNITY.OPPORTUNITY_TYPE.eq(EntityType.US_GOV_CON))
                .and(OPPORTUNITY.OPPORTUNITY_SOURCE.in(EntitySource.SAM_GOV, EntitySource.MANUAL)));
    }

    /** UK tender opportunities from an OCDS source or entered manually. */
    public Stream<OpportunityFullDTO> streamOcdsAndManualOcdsByWorkspace(int workspaceId) {
        // Same shape with type OCDS and source FIND_A_TENDER or MANUAL.
        return stream(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)
                .and(OPPORTUNITY.OPPORTUNITY_TYPE.eq(EntityType.OCDS))
                .and(OPPORTUNITY.OPPORTUNITY_SOURCE.in(EntitySource.FIND_A_TENDER, EntitySource.MANUAL)));
    }

    private Stream<OpportunityFullDTO> stream(Condition condition) {
        // Rows come in id order and each row's details are queried as the stream is consumed, one
        // query per row, while the cursor is still open.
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
        // The record's columns map onto the DTO by name; the archive status name stays unset
        // because this path never joins the status table.
        OpportunityDTO dto = record.into(OpportunityDTO.class);
        OpportunityFullDTO full = new OpportunityFullDTO();
        full.setOpportunityDTO(dto);
        full.setOpportunityDetailsDTO(loadDetails(record));
        return full;
    }

    private OpportunityDetailsDTO loadDetails(OpportunityRecord record) {
        // Checks run in order: type SIMPLE reads the manual table, type OCDS the OCDS table,
        // source EBUY the eBuy table, and anything else falls through to SAM.gov, so an OCDS
        // opportunity with source MANUAL still reads OCDS details; each branch returns null when
        // its table has no row.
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
        // Reached only for types other than SIMPLE and OCDS, where an EBUY source takes the eBuy
        // table before the SAM.gov default.
        if (record.getOpportunitySource() == EntitySource.EBUY) {
            OpportunityDetailsEbuyDTO ebuy = dslContext.selectFrom(OPPORTUNITY_DETAILS_EBUY)
                    .where(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(id))
                    .fetchOptionalInto(OpportunityDetailsEbuyDTO.class).orElse(null);
            if (ebuy != null) {
                // The request id is copied into the external id, so the eBuy details expose it
                // through getExternalId as the other sources do.
                ebuy.setExternalId(ebuy.getRequestId());
            }
            return ebuy;
        }
        // Also reached for a US_GOV_CON opportunity with source MANUAL, which therefore reads
        // SAM.gov details.
        return dslContext.selectFrom(OPPORTUNITY_DETAILS_SAM_GOV)
                .where(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(id))
                .fetchOptionalInto(OpportunityDetailsSamGovDTO.class).orElse(null);
    }

    /**
     * Marks the opportunity archived; an opportunity that is already archived keeps its first
     * archive time, user, status and note.
     */
    public void archiveOpportunity(int workspaceId, int opportunityId, String archivedBy,
                                   Integer archiveStatusId, String archiveNote) {
        // The ARCHIVED_AT IS NULL guard makes a second call match no row and change nothing; a
        // wrong workspace also matches nothing, and neither case raises an error.
        dslContext.update(OPPORTUNITY)
                .set(OPPORTUNITY.ARCHIVED_AT, OffsetDateTime.now())
                .set(OPPORTUNITY.ARCHIVED_BY, archivedBy)
                .set(OPPORTUNITY.ARCHIVE_STATUS_ID, archiveStatusId)
                .set(OPPORTUNITY.ARCHIVE_NOTE, archiveNote)
                .where(OPPORTUNITY.ID.eq(opportunityId))
                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY.ARCHIVED_AT.isNull())
                .execute();
    }

    /** Clears the four archive columns of an archived opportunity of the workspace. */
    public void unarchiveOpportunity(int workspaceId, int opportunityId) {
        // The IS NOT NULL guard makes this a no-op on an opportunity that is not archived.
        dslContext.update(OPPORTUNITY)
                .setNull(OPPORTUNITY.ARCHIVED_AT)
                .setNull(OPPORTUNITY.ARCHIVED_BY)
                .setNull(OPPORTUNITY.ARCHIVE_STATUS_ID)
                .setNull(OPPORTUNITY.ARCHIVE_NOTE)
                .where(OPPORTUNITY.ID.eq(opportunityId))
                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY.ARCHIVED_AT.isNotNull())
                .execute();
    }

    /** Stage (kanban column) name of each opportunity of the workspace that sits on the board. */
    private Map<Integer, String> stageNames(int workspaceId) {
        // Only opportunities with a board position appear; fetchMap throws if one opportunity has
        // positions in two columns, since its id would be a duplicate key.
        return dslContext.select(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID, KANBAN_COLUMNS.NAME)
                .from(OPPORTUNITY_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID))
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .fetchMap(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID, KANBAN_COLUMNS.NAME);
    }

    /**
     * The workspace's tracked, non-archived opportunities with their source details and stage
     * name, oldest id first.
     */
    public List<OpportunityFullDTO> findTrackedWithDetails(int workspaceId) {
        // Stage names are loaded once up front, so each streamed row looks its stage up in memory
        // instead of querying; rows not on the board get a null stage.
        Map<Integer, String> stages = stageNames(workspaceId);
        // try-with-resources closes the cursor once the list is collected, including when loading
        // a row's details throws.
        try (Stream<OpportunityFullDTO> rows = stream(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)
                .and(OPPORTUNITY.TRACKED.isTrue())
                .and(OPPORTUNITY.ARCHIVED_AT.isNull()))) {
            // peek sets each stage as the collect drives the stream, and the result is a mutable
            // ArrayList.
            return rows.peek(full -> full.getOpportunityDTO().setStageName(stages.get(full.getOpportunityDTO().getId())))
                    .collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /** Up to limit tracked, non-archived opportunities of the workspace, most recently tracked first. */
    public List<OpportunityDTO> findTrackedSummaries(int workspaceId, int limit) {
        // nullsLast puts undated opportunities after dated ones, the id descending settles ties so
        // the order repeats, and a limit of 0 returns nothing.
        return dslContext.selectFrom(OPPORTUNITY)
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY.TRACKED.isTrue())
                .and(OPPORTUNITY.ARCHIVED_AT.isNull())
                .orderBy(OPPORTUNITY.TRACKED_DATE.desc().nullsLast(), OPPORTUNITY.ID.desc())
                .limit(limit)
                .fetchInto(OpportunityDTO.class);
    }

    /**
     * The workspace's Best Fit opportunities (non-archived) with buyer, notice type, tracked date,
     * the SAM.gov business alignment score and the score of the latest scored technical alignment
     * analysis.
     */
    public List<BestFitResponse> findBestFit(int workspaceId) {
        // A correlated subquery per opportunity reads the score key from the JSON LAST_SCORE with
        // PostgreSQL's ->> operator, casts it to int and keeps the newest scored analysis by
        // creation time, then id; no scored analysis gives null.
        Field<Integer> taScore = DSL.select(DSL.field("({0} ->> 'score')::int", Integer.class, TA_ANALYSES.LAST_SCORE))
                .from(TA_ANALYSES)
                .where(TA_ANALYSES.OWNER_TYPE.eq(TaOwnerType.OPPORTUNITY))
                .and(TA_ANALYSES.OWNER_ID.eq(OPPORTUNITY.ID))
                .and(TA_ANALYSES.WORKSPACE_ID.eq(OPPORTUNITY.WORKSPACE_ID))
                .and(TA_ANALYSES.LAST_SCORE.isNotNull())
                .orderBy(TA_ANALYSES.CREATED_AT.desc(), TA_ANALYSES.ID.desc())
                .limit(1)
                .asField("ta_score");
        // Left joins keep opportunities lacking any details or score row, and an opportunity with
        // more than one row in a joined table appears once per row.
        return dslContext.select(OPPORTUNITY.ID, OPPORTUNITY.TITLE, OPPORTUNITY.OPPORTUNITY_TYPE,
                        OPPORTUNITY.OPPORTUNITY_SOURCE, OPPORTUNITY.TRACKED_DATE,
                        OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY, OPPORTUNITY_DETAILS_SAM_GOV.TYPE,
                        OPPORTUNITY_DETAILS_OCDS.BUYER_NAME, OPPORTUNITY_DETAILS_OCDS.NOTICE_TYPE,
                        OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.SCORE, taScore)
                .from(OPPORTUNITY)
                .leftJoin(OPPORTUNITY_DETAILS_SAM_GOV).on(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_DETAILS_OCDS).on(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV)
                .on(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY.BESTFIT.isTrue())
                .and(OPPORTUNITY.ARCHIVED_AT.isNull())
                .orderBy(OPPORTUNITY.ID)
                .fetch(r -> {
                    // The business score counts only for a SAM.gov source; a SIMPLE opportunity
                    // shows N/A and leaves the score out of the overall fit.
                    boolean samGov = r.get(OPPORTUNITY.OPPORTUNITY_SOURCE) == EntitySource.SAM_GOV;
                    boolean simple = r.get(OPPORTUNITY.OPPORTUNITY_TYPE) == EntityType.SIMPLE;
                    Integer baScore = samGov ? r.get(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.SCORE) : null;
                    Integer ta = r.get(taScore);
                    // Agency and type take the SAM.gov details value when it is non-null and fall
                    // back to the OCDS buyer name and notice type otherwise.
                    return BestFitResponse.builder()
                            .id(r.get(OPPORTUNITY.ID))
                            .title(r.get(OPPORTUNITY.TITLE))
                            .departmentAgency(r.get(OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY) != null
                                    ? r.get(OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY)
                                    : r.get(OPPORTUNITY_DETAILS_OCDS.BUYER_NAME))
                            .type(r.get(OPPORTUNITY_DETAILS_SAM_GOV.TYPE) != null
                                    ? r.get(OPPORTUNITY_DETAILS_SAM_GOV.TYPE)
                                    : r.get(OPPORTUNITY_DETAILS_OCDS.NOTICE_TYPE))
                            .trackedDate(r.get(OPPORTUNITY.TRACKED_DATE))
                            .businessAlignmentScore(simple ? "N/A" : baScore == null ? null : String.valueOf(baScore))
                            .technicalAlignmentScore(ta)
                            .overallFit(overallFit(simple ? null : baScore, ta))
                            .build();
                });
    }

    /** Average of the two scores when both exist, half of the one that exists otherwise. */
    private static Integer overallFit(Integer business, Integer technical) {
        // Example: business 80 and technical 65 give 145 / 2 = 72.5, rounded to 73; business null
        // and technical 70 give 35, because a missing score counts as 0.
        if (business == null && technical == null) {
            return null;
        }
        int sum = (business == null ? 0 : business) + (technical == null ? 0 : technical);
        return Math.round(sum / 2.0f);
    }
}
