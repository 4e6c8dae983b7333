/*
 * The eBuy RFQs known to the installation (table opportunity_search_ebuy, one row per request
 * id) and the searches over them for a workspace, which join the status record
 * (opportunity_search_ebuy_workspace, alias osew; the workspace's in the cloud, the shared one on
 * premises), the workspace's business-alignment scores and whether it tracks the RFQ.
 */
package com.calvitra.ebuy.repository;

import static com.calvitra.documentstore.db.tables.OpportunitySearchEbuy.OPPORTUNITY_SEARCH_EBUY;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchEbuy;
import com.calvitra.ebuy.domain.EbuyParsedRequest;
import com.calvitra.ebuy.domain.EbuySearchCriteria;
import com.calvitra.ebuy.dto.EbuyOpportunitySearch;
import com.calvitra.ebuy.utils.EbuyOpportunitySearchQueryBuilder;
import com.calvitra.nextgen.dto.EbuyBusinessAlignmentScore;
import com.calvitra.utils.SystemUtils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class OpportunitySearchEbuyRepository {

    /**
     * Rows of one workspace (ws.id, the one bind value): the RFQ (ose), its record (osew: the
     * workspace's in the cloud, the installation's shared one on premises), the workspace's scores
     * (ba) and tracking.
     */
    private static String from() {
        // The one-row ws table binds the workspace id once, and every join reuses it, so it is the
        // first bind value of each query. The inner join drops RFQs that have no status row for
        // the workspace. The lateral subquery's LIMIT 1 yields at most one row per RFQ even when
        // several of the workspace's opportunities track it, so results are not duplicated. Cloud
        // or on-premises mode is read again on every call.
        return " FROM (SELECT CAST(? AS integer) AS id) ws CROSS JOIN opportunity_search_ebuy ose"
                + " JOIN opportunity_search_ebuy_workspace osew ON osew.request_id = ose.request_id AND "
                + (SystemUtils.isCloudMode() ? "osew.workspace_id = ws.id" : "osew.workspace_id IS NULL")
                + " LEFT JOIN opportunity_search_business_alignment_ebuy ba ON ba.request_id = ose.request_id AND ba.workspace_id = ws.id"
                + " LEFT JOIN LATERAL (SELECT 1 AS found, o.archived_at FROM opportunity_details_ebuy ode"
                + "   JOIN opportunity o ON o.id = ode.opportunity_id"
                + "   WHERE ode.request_id = ose.request_id AND o.workspace_id = ws.id LIMIT 1) tracked ON true";
    }

    /**
     * These column names must match the names toScore reads, because search and findScore both use
     * this list. The leading space separates it from SELECT.
     */
    private static final String SCORE_COLUMNS = " ba.score, ba.agency_score, ba.contract_vehicle_score, ba.contract_type_score,"
            + " ba.naics_code_score, ba.category_score, ba.sub_agency_score, ba.delivery_score";

    /**
     * When the lateral join finds nothing, found and archived_at are null, so both flags come out
     * false rather than null.
     */
    private static final String COLUMNS = "SELECT ose.request_id, ose.request_title, ose.vehicle_name, ose.contract_vehicle,"
            + " ose.contact_name, ose.department_agency, ose.sub_tier, ose.posted_date, ose.due_date,"
            + " osew.status, osew.updated_at," + SCORE_COLUMNS + ","
            + " (tracked.archived_at IS NOT NULL) AS archived, (tracked.found IS NOT NULL) AS tracked";

    private final DSLContext dslContext;

    public Optional<OpportunitySearchEbuy> findByRequestId(String requestId) {
        return dslContext.selectFrom(OPPORTUNITY_SEARCH_EBUY)
                .where(OPPORTUNITY_SEARCH_EBUY.REQUEST_ID.eq(requestId))
                .fetchOptionalInto(OpportunitySearchEbuy.class);
    }

    /** Adds the RFQ unless it is known; returns the number of rows added (0 or 1). */
    public int insert(EbuyParsedRequest request) {
        // INSERT ... SELECT ... WHERE NOT EXISTS adds nothing when the request id is already
        // stored, so the count tells insertOrUpdate whether the row was new.
        return dslContext.insertInto(OPPORTUNITY_SEARCH_EBUY,
                        OPPORTUNITY_SEARCH_EBUY.REQUEST_ID, OPPORTUNITY_SEARCH_EBUY.REQUEST_TITLE,
                        OPPORTUNITY_SEARCH_EBUY.VEHICLE_NAME, OPPORTUNITY_SEARCH_EBUY.CONTRACT_VEHICLE,
                        OPPORTUNITY_SEARCH_EBUY.CONTACT_NAME, OPPORTUNITY_SEARCH_EBUY.DEPARTMENT_AGENCY,
                        OPPORTUNITY_SEARCH_EBUY.SUB_TIER, OPPORTUNITY_SEARCH_EBUY.POSTED_DATE,
                        OPPORTUNITY_SEARCH_EBUY.DUE_DATE)
                .select(DSL.select(DSL.val(request.getRequestId()), DSL.val(request.getRequestTitle()),
                                DSL.val(request.getVehicleName()), DSL.val(request.getContractVehicle()),
                                DSL.val(request.getContactName()), DSL.val(request.getDepartmentAgency()),
                                DSL.val(request.getSubTier()), DSL.val(request.getPostedDate()),
                                DSL.val(request.getDueDate()))
                        .whereNotExists(DSL.selectOne().from(OPPORTUNITY_SEARCH_EBUY)
                                .where(OPPORTUNITY_SEARCH_EBUY.REQUEST_ID.eq(request.getRequestId()))))
                .execute();
    }

    /** Adds the RFQ, or replaces the stored fields with the request's. */
    public void insertOrUpdate(EbuyParsedRequest request) {
        if (insert(request) == 0) {
            // Overwrites all eight fields with the request's values, nulls included. A request
            // without a sub tier, for example, clears the stored one.
            dslContext.update(OPPORTUNITY_SEARCH_EBUY)
                    .set(OPPORTUNITY_SEARCH_EBUY.REQUEST_TITLE, request.getRequestTitle())
                    .set(OPPORTUNITY_SEARCH_EBUY.VEHICLE_NAME, request.getVehicleName())
                    .set(OPPORTUNITY_SEARCH_EBUY.CONTRACT_VEHICLE, request.getContractVehicle())
                    .set(OPPORTUNITY_SEARCH_EBUY.CONTACT_NAME, request.getContactName())
                    .set(OPPORTUNITY_SEARCH_EBUY.DEPARTMENT_AGENCY, request.getDepartmentAgency())
                    .set(OPPORTUNITY_SEARCH_EBUY.SUB_TIER, request.getSubTier())
                    .set(OPPORTUNITY_SEARCH_EBUY.POSTED_DATE, request.getPostedDate())
                    .set(OPPORTUNITY_SEARCH_EBUY.DUE_DATE, request.getDueDate())
                    .where(OPPORTUNITY_SEARCH_EBUY.REQUEST_ID.eq(request.getRequestId()))
                    .execute();
        }
    }

    /** One page of the workspace's RFQs matching the criteria, in the criteria's order. */
    public List<EbuyOpportunitySearch> search(EbuySearchCriteria criteria, boolean profileDefined) {
        // The condition is built with the prefix "ose.", the alias of the RFQ table in from().
        String where = EbuyOpportunitySearchQueryBuilder.buildCondition(criteria, "ose.");
        String query = COLUMNS + from() + " WHERE " + where
                + " ORDER BY " + EbuyOpportunitySearchQueryBuilder.buildSorter(criteria)
                + " LIMIT ? OFFSET ?";
        // These are the same defaults as EbuySearchCriteria.from, for criteria that were built
        // without it.
        int pageSize = criteria.getPageSize() == null ? 1000 : criteria.getPageSize();
        int page = criteria.getPageNumber() == null ? 0 : criteria.getPageNumber();
        // Bind values fill the ? marks in text order: the workspace id from from(), then LIMIT,
        // then OFFSET. The offset is computed as a long, so page 2 of 50 rows gives 100, and a
        // large page times size does not overflow int.
        return dslContext.fetch(query, criteria.getWorkspaceId(), pageSize, (long) page * pageSize)
                .map(r -> toSearch(r, profileDefined));
    }

    public int count(EbuySearchCriteria criteria) {
        String where = EbuyOpportunitySearchQueryBuilder.buildCondition(criteria, "ose.");
        // Uses the same joins and condition as search but without paging, so it gives the total
        // number of matches. A missing record counts as 0.
        Record record = dslContext.fetchOne("SELECT count(*)" + from() + " WHERE " + where, criteria.getWorkspaceId());
        return record == null ? 0 : record.get(0, Integer.class);
    }

    /** The workspace's business-alignment score of the RFQ, or null when it has none. */
    public EbuyBusinessAlignmentScore findScore(int workspaceId, String requestId) {
        // Reads the score table directly, without the status-row join, so a score is found even
        // for an RFQ the workspace has no status row for.
        Record record = dslContext.fetchOne("SELECT" + SCORE_COLUMNS + " FROM opportunity_search_business_alignment_ebuy ba"
                + " WHERE ba.workspace_id = ? AND ba.request_id = ?", workspaceId, requestId);
        return record == null ? null : toScore(record);
    }

    private static EbuyBusinessAlignmentScore toScore(Record r) {
        Integer total = r.get("score", Integer.class);
        // A null total makes the whole score null, even if some part scores are set. In search
        // this also covers RFQs with no score row, since the left join leaves every score column
        // null.
        return total == null ? null : EbuyBusinessAlignmentScore.builder()
                .totalScore(total)
                .agencyScore(r.get("agency_score", Integer.class))
                .contractVehicleScore(r.get("contract_vehicle_score", Integer.class))
                .contractTypeScore(r.get("contract_type_score", Integer.class))
                .naicsCodeScore(r.get("naics_code_score", Integer.class))
                .categoryScore(r.get("category_score", Integer.class))
                .subAgencyScore(r.get("sub_agency_score", Integer.class))
                .deliveryScore(r.get("delivery_score", Integer.class))
                .build();
    }

    private static EbuyOpportunitySearch toSearch(Record r, boolean profileDefined) {
        // Status and lastUpdated come from the status row (osew), not from the RFQ. profileDefined
        // is the caller's value, copied onto every row.
        return EbuyOpportunitySearch.builder()
                .requestId(r.get("request_id", String.class))
                .requestTitle(r.get("request_title", String.class))
                .vehicleName(r.get("vehicle_name", String.class))
                .contractVehicle(r.get("contract_vehicle", String.class))
                .contactName(r.get("contact_name", String.class))
                .departmentAgency(r.get("department_agency", String.class))
                .subTier(r.get("sub_tier", String.class))
                .status(r.get("status", String.class))
                .postedDate(local(r.get("posted_date", OffsetDateTime.class)))
                .dueDate(local(r.get("due_date", OffsetDateTime.class)))
                .lastUpdated(local(r.get("updated_at", OffsetDateTime.class)))
                .score(toScore(r))
                .profileDefined(profileDefined)
                .tracked(Boolean.TRUE.equals(r.get("tracked", Boolean.class)))
                .archived(Boolean.TRUE.equals(r.get("archived", Boolean.class)))
                .build();
    }

    private static LocalDateTime local(OffsetDateTime value) {
        // Drops the offset and keeps the date and time as the value expresses them in its own
        // offset.
        return value == null ? null : value.toLocalDateTime();
    }
}
