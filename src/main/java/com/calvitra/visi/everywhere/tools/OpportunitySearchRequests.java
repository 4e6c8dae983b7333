/*
 * Builds the request object for SAM.gov, eBuy or Find a Tender from one query and one page window.
 * All three follow the same order: merged keywords first, then the open-only restriction, then the
 * screen's filters copied field by field, then the optional strongest-match sort, then paging.
 * Screen fields are read only when the query stays within the screen, so a whole-source search
 * sends keywords, the open-only setting, the sort and the page alone. Each screen read returns
 * null when the page did not report that filter.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.ebuy.domain.EbuySearchRequest;
import com.calvitra.nextgen.domain.OpportunitySearchOcdsRequest;
import com.calvitra.nextgen.domain.OpportunitySearchRequest;

import java.util.List;

/**
 * Turns a search query and the screen it stays within into the source's own request type, one field at a time.
 */
final class OpportunitySearchRequests {

    /** The eBuy status left out when only open requests are wanted. */
    static final String EBUY_CLOSED_STATUS = "CANCELED";

    /** The Find a Tender status kept when only open tenders are wanted. */
    static final String UK_TENDER_OPEN_STATUS = "active";

    private OpportunitySearchRequests() {
    }

    /**
     * Open-only is expressed as active TRUE; the screen's own active flag is copied only when
     * closed notices are included, so it never overwrites the open-only value.
     */
    static OpportunitySearchRequest samGov(OpportunitySearchQuery query, OpportunitySearchWindow window) {
        OpportunitySearchRequest request = new OpportunitySearchRequest();
        OpportunitySearchScreen screen = query.screen();
        // The screen's keywords and the requested ones are grouped and joined, so a search within
        // results narrows what the grid already matched.
        request.setKeywords(query.keywordsWith(screen == null ? null : screen.text(OpportunitySearchScreen.KEYWORDS)));
        if (query.onlyOpen()) {
            request.setActive(Boolean.TRUE);
        }
        if (screen != null) {
            request.setName(screen.text(OpportunitySearchScreen.NAME));
            request.setDepartmentAgencies(screen.list(OpportunitySearchScreen.DEPARTMENT_AGENCIES));
            request.setSubTier(screen.text(OpportunitySearchScreen.SUB_TIER));
            request.setOffice(screen.text(OpportunitySearchScreen.OFFICE));
            request.setOfficeLocation(screen.text(OpportunitySearchScreen.OFFICE_LOCATION));
            request.setPlaceOfPerformance(screen.text(OpportunitySearchScreen.PLACE_OF_PERFORMANCE));
            request.setNaics(screen.text(OpportunitySearchScreen.NAICS));
            request.setClassificationCode(screen.text(OpportunitySearchScreen.CLASSIFICATION_CODE));
            request.setSetAside(screen.list(OpportunitySearchScreen.SET_ASIDE));
            request.setNoticeType(screen.list(OpportunitySearchScreen.NOTICE_TYPE));
            // A relative due date the page reported as non-numeric text arrives as null and is
            // left unset.
            request.setRelativeDueDate(screen.number(OpportunitySearchScreen.RELATIVE_DUE_DATE));
            request.setCreatedFrom(screen.text(OpportunitySearchScreen.CREATED_FROM));
            request.setCreatedTo(screen.text(OpportunitySearchScreen.CREATED_TO));
            request.setPostedFrom(screen.text(OpportunitySearchScreen.POSTED_FROM));
            request.setPostedTo(screen.text(OpportunitySearchScreen.POSTED_TO));
            request.setDueFrom(screen.text(OpportunitySearchScreen.DUE_FROM));
            request.setDueTo(screen.text(OpportunitySearchScreen.DUE_TO));
            // With closed notices included, the request follows whatever the screen shows; a
            // missing flag sets active to null.
            if (query.includeClosed()) {
                request.setActive(screen.flag(OpportunitySearchScreen.ACTIVE));
            }
        }
        if (query.strongestFirst()) {
            // When strongestFirst is false the sort column is left as the request object's
            // default.
            request.setSortColumn("strongestMatch");
        }
        // Paging comes only from the window, so the screen's own page never leaks into the
        // request.
        request.setPageNumber(window.pageNumber());
        request.setPageSize(window.pageSize());
        return request;
    }

    /**
     * Open-only here means two conditions: CANCELED is excluded and the due date must be after the
     * query's asOf.
     */
    static EbuySearchRequest ebuy(OpportunitySearchQuery query, OpportunitySearchWindow window) {
        EbuySearchRequest request = new EbuySearchRequest();
        OpportunitySearchScreen screen = query.screen();
        request.setKeywords(query.keywordsWith(screen == null ? null : screen.text(OpportunitySearchScreen.KEYWORDS)));
        if (query.onlyOpen()) {
            request.setExcludeStatuses(List.of(EBUY_CLOSED_STATUS));
            request.setDueAfter(query.asOf());
        }
        if (screen != null) {
            request.setName(screen.text(OpportunitySearchScreen.NAME));
            request.setDepartmentAgencies(screen.list(OpportunitySearchScreen.DEPARTMENT_AGENCIES));
            request.setSubTier(screen.text(OpportunitySearchScreen.SUB_TIER));
            request.setVehicleName(screen.text(OpportunitySearchScreen.VEHICLE_NAME));
            request.setContractVehicle(screen.text(OpportunitySearchScreen.CONTRACT_VEHICLE));
            // Unlike the other two builders, the screen's status list is copied even when
            // open-only is on, so it is sent alongside the CANCELED exclusion; a screen showing
            // only cancelled requests is the case emptyBecauseScreenExcludesOpen reports.
            request.setStatus(screen.list(OpportunitySearchScreen.STATUS));
            request.setRelativeDueDate(screen.number(OpportunitySearchScreen.RELATIVE_DUE_DATE));
            // eBuy's posted range is read from the screen's CREATED_FROM and CREATED_TO keys, not
            // the POSTED keys.
            request.setPostedFrom(screen.text(OpportunitySearchScreen.CREATED_FROM));
            request.setPostedTo(screen.text(OpportunitySearchScreen.CREATED_TO));
            request.setDueFrom(screen.text(OpportunitySearchScreen.DUE_FROM));
            request.setDueTo(screen.text(OpportunitySearchScreen.DUE_TO));
            request.setLastUpdatedFrom(screen.text(OpportunitySearchScreen.LAST_UPDATED_FROM));
            request.setLastUpdatedTo(screen.text(OpportunitySearchScreen.LAST_UPDATED_TO));
        }
        if (query.strongestFirst()) {
            request.setSortColumn("strongestMatch");
        }
        request.setPageNumber(window.pageNumber());
        request.setPageSize(window.pageSize());
        return request;
    }

    /**
     * Open-only is expressed as a status list holding just "active".
     */
    static OpportunitySearchOcdsRequest findATender(OpportunitySearchQuery query, OpportunitySearchWindow window) {
        OpportunitySearchOcdsRequest request = new OpportunitySearchOcdsRequest();
        OpportunitySearchScreen screen = query.screen();
        request.setKeywords(query.keywordsWith(screen == null ? null : screen.text(OpportunitySearchScreen.KEYWORDS)));
        if (query.onlyOpen()) {
            request.setStatus(List.of(UK_TENDER_OPEN_STATUS));
        }
        if (screen != null) {
            request.setTitle(screen.text(OpportunitySearchScreen.TITLE));
            request.setBuyerName(screen.text(OpportunitySearchScreen.BUYER_NAME));
            request.setCpvCode(screen.text(OpportunitySearchScreen.CPV_CODE));
            request.setNoticeTypeCode(screen.list(OpportunitySearchScreen.NOTICE_TYPE_CODE));
            request.setProcurementStage(screen.list(OpportunitySearchScreen.PROCUREMENT_STAGE));
            request.setBuyerType(screen.text(OpportunitySearchScreen.BUYER_TYPE));
            request.setBuyerRegion(screen.text(OpportunitySearchScreen.BUYER_REGION));
            request.setProcedureType(screen.text(OpportunitySearchScreen.PROCEDURE_TYPE));
            // These flags stay null when the page did not report them, leaving the filter off.
            request.setAboveThreshold(screen.flag(OpportunitySearchScreen.ABOVE_THRESHOLD));
            request.setFrameworkAgreement(screen.flag(OpportunitySearchScreen.FRAMEWORK_AGREEMENT));
            request.setPublishedFrom(screen.text(OpportunitySearchScreen.PUBLISHED_FROM));
            request.setPublishedTo(screen.text(OpportunitySearchScreen.PUBLISHED_TO));
            request.setLastUpdatedFrom(screen.text(OpportunitySearchScreen.LAST_UPDATED_FROM));
            request.setLastUpdatedTo(screen.text(OpportunitySearchScreen.LAST_UPDATED_TO));
            request.setSubmissionDeadlineFrom(screen.text(OpportunitySearchScreen.SUBMISSION_DEADLINE_FROM));
            request.setSubmissionDeadlineTo(screen.text(OpportunitySearchScreen.SUBMISSION_DEADLINE_TO));
            request.setEstimatedValueFrom(screen.text(OpportunitySearchScreen.ESTIMATED_VALUE_FROM));
            request.setEstimatedValueTo(screen.text(OpportunitySearchScreen.ESTIMATED_VALUE_TO));
            // Only when closed tenders are included does the screen's status list replace the
            // open-only status; a missing status sets it to null.
            if (query.includeClosed()) {
                request.setStatus(screen.list(OpportunitySearchScreen.STATUS));
            }
        }
        if (query.strongestFirst()) {
            request.setSortColumn("strongestMatch");
        }
        request.setPageNumber(window.pageNumber());
        request.setPageSize(window.pageSize());
        return request;
    }
}
