/*
 * Builds the tracked-opportunity CSV for the workspace in the current context. It fetches every
 * tracked opportunity in the requested sort order and keeps only the visible ids. Tracker names
 * and pipeline progress are then fetched once for the whole export, and each opportunity becomes a
 * fixed-width row. The detail-dependent cells in that row come from whichever source-specific
 * details subtype the opportunity carries. Workspace custom-field values are appended per row when
 * definitions exist, and the base class writes the result.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.CsvService;
import com.calvitra.customfields.domain.CustomFieldEntityType;
import com.calvitra.customfields.dto.CustomFieldDefinitionDto;
import com.calvitra.customfields.dto.CustomFieldValueDto;
import com.calvitra.customfields.service.CustomFieldDefinitionService;
import com.calvitra.customfields.service.CustomFieldValueService;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.exception.CSVReportException;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsManualDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.ResolvedEstimate;
import com.calvitra.nextgen.domain.TrackedEntitiesRequest;
import com.calvitra.nextgen.dto.BaseBusinessAlignmentScore;
import com.calvitra.nextgen.dto.ContractManagement;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class OpportunityCsvExporterService extends BaseCsvExporterService {

    /**
     * Order here must match the positions in the array buildRow returns, 21 columns in all. A new
     * column needs its value added at the same index there, or every later cell shifts under the
     * wrong header.
     */
    static final String[] CSV_HEADERS = {
            "Name", "Opportunity ID", "Source", "Type", "Buyer", "Stage",
            "NAICS/PSC", "Bus Alignment", "Posted Date", "Last Updated", "Due Date",
            "Assigned To", "Tracked Date", "Eligibility/Conditions", "Notice Type",
            "Status", "Tracked By", "Estimated Value",
            "Days In Current Stage", "Days In Pipeline", "Deadline Status"
    };

    /**
     * Translates stored source codes into display labels; a code that is not listed exports as an
     * empty Source cell.
     */
    private static final Map<String, String> OPPORTUNITY_SOURCES = Map.of(
            "SAM_GOV", "SAM.gov",
            "MANUAL", "Manual",
            "EBUY", "eBuy",
            "FIND_A_TENDER", "Find a Tender"
    );

    /**
     * Same lookup for the Type column; unlisted type codes give an empty cell.
     */
    private static final Map<String, String> OPPORTUNITY_TYPES = Map.of(
            "US_GOV_CON", "U.S. Government",
            "SIMPLE", "Other",
            "OCDS", "UK Government"
    );

    private final OpportunityService opportunityService;
    private final ContextManagerService contextManagerService;
    private final CustomFieldDefinitionService customFieldDefinitionService;
    private final CustomFieldValueService customFieldValueService;
    private final PipelineExportFields pipelineExportFields;

    public OpportunityCsvExporterService(
            OpportunityService opportunityService,
            ContextManagerService contextManagerService,
            CsvService csvService,
            CustomFieldDefinitionService customFieldDefinitionService,
            CustomFieldValueService customFieldValueService,
            PipelineExportFields pipelineExportFields) {
        super(csvService);
        this.opportunityService = opportunityService;
        this.contextManagerService = contextManagerService;
        this.customFieldDefinitionService = customFieldDefinitionService;
        this.customFieldValueService = customFieldValueService;
        this.pipelineExportFields = pipelineExportFields;
    }

    @Override
    protected String[] getCsvHeaders() {
        return CSV_HEADERS;
    }

    /**
     * Exports the visible tracked opportunities of the workspace as CSV, ordered by the
     * optional [sortColumn]/[sortOrder].
     */
    public void exportCsv(List<Integer> visibleIds, String sortColumn, String sortOrder, String viewerTimeZone, HttpServletRequest request, HttpServletResponse response)
            throws IOException, CSVReportException, SQLException {
        // The workspace always comes from the request context, so every lookup below is scoped to
        // it rather than to anything the caller passes.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        TrackedEntitiesRequest sortRequest = new TrackedEntitiesRequest();
        // Null sort arguments are skipped so the request keeps whatever sort settings it was built
        // with.
        if (sortColumn != null) {
            sortRequest.setSortColumn(sortColumn);
        }
        if (sortOrder != null) {
            sortRequest.setSortOrder(sortOrder);
        }
        // The whole tracked set is fetched and sorted here; narrowing to visibleIds happens
        // afterwards on the sorted list.
        List<OpportunityFullDTO> opportunities = opportunityService.findAllTrackedForWorkspace(workspaceId, sortRequest);

        // Export only the visible rows.
        List<OpportunityFullDTO> filtered = keepVisible(opportunities, visibleIds, dto -> dto.getOpportunityDTO().getId());

        // Definitions are read once per export; the same list drives both the appended cells and
        // the appended headers, which keeps them aligned.
        List<CustomFieldDefinitionDto> customDefs = customFieldDefinitionService.getDefinitions(workspaceId, CustomFieldEntityType.OPPORTUNITY);
        // Built from the filtered list only, so the bulk lookups cover just the rows being
        // exported.
        BoardFields boardFields = loadBoardFields(workspaceId, filtered, viewerTimeZone);

        List<String[]> rows = new ArrayList<>();
        for (OpportunityFullDTO dto : filtered) {
            String[] base = buildRow(dto, boardFields, workspaceId);
            // With no definitions, the per-row value query is skipped entirely and the base row is
            // exported as is.
            if (customDefs.isEmpty()) {
                rows.add(base);
                continue;
            }
            // One value query per exported row; the Integer id is narrowed with intValue for this
            // service's signature.
            List<CustomFieldValueDto> values = customFieldValueService.getValues(workspaceId, CustomFieldEntityType.OPPORTUNITY, dto.getOpportunityDTO().getId().intValue());
            rows.add(appendCustomFields(base, customDefs, values));
        }

        // Headers are derived from the same customDefs as the rows, so custom columns land after
        // the fixed ones in matching order.
        String[] headers = buildHeaders(customDefs);
        writeCsv(headers, rows, "Tracked_Opportunities", request, response);
    }

    @Override
    public void exportCsv(List<ContractManagement> contracts, HttpServletRequest request, HttpServletResponse response)
            throws IOException, CSVReportException {
        // This exporter handles only opportunities; the contract overload inherited from the base
        // always throws here.
        throw new UnsupportedOperationException("Not supported by OpportunityCsvExporterService");
    }

    /** Per-export lookups shared by every opportunity row; fetched once, not per row. */
    private record BoardFields(
            Map<String, String> trackerNames,
            Map<Long, PipelineProgress> progressByOpportunity) {
    }

    /**
     * Gathers keys for two bulk lookups: non-null ids, and distinct non-null tracker usernames.
     * For example, trackers ann, bob, ann, null become the list ann, bob, so each name is resolved
     * once.
     */
    private BoardFields loadBoardFields(int workspaceId, List<OpportunityFullDTO> opportunities, String viewerTimeZone) throws SQLException {
        List<OpportunityDTO> opps = opportunities.stream().map(OpportunityFullDTO::getOpportunityDTO).toList();
        List<Integer> ids = opps.stream().map(OpportunityDTO::getId).filter(Objects::nonNull).toList();
        List<String> trackers = opps.stream().map(OpportunityDTO::getTrackedBy).filter(Objects::nonNull).distinct().toList();
        return new BoardFields(
                pipelineExportFields.fullNamesByUserName(trackers),
                pipelineExportFields.opportunityProgress(workspaceId, ids, viewerTimeZone));
    }

    /**
     * Detail cells start empty and are filled only by the branch matching the details subtype.
     * Null or unrecognised details match no branch, so those cells stay blank.
     */
    private String[] buildRow(OpportunityFullDTO dto, BoardFields boardFields, int workspaceId) {
        OpportunityDTO opp = dto.getOpportunityDTO();
        OpportunityDetailsDTO details = dto.getOpportunityDetailsDTO();

        String postedDate = "";
        String lastUpdated = "";
        String naicsPsc = "";
        String eligibility = "";
        String noticeType = "";
        // The due date defaults to the tracked opportunity's own value; each source branch below
        // replaces it with its detail record's deadline.
        String dueDate = formatDate(opp.getDueDate());

        // For SAM.gov the Posted Date column takes the created date and Last Updated takes the
        // posted date, exactly as wired here.
        if (details instanceof OpportunityDetailsSamGovDTO s) {
            postedDate = formatDate(s.getCreatedDate());
            lastUpdated = formatDate(s.getPostedDate());
            naicsPsc = buildNaicsPsc(s.getNaicsCode(), s.getClassificationCode());
            eligibility = orEmpty(s.getSetAside());
            noticeType = orEmpty(s.getType());
            dueDate = formatDate(s.getResponseDeadline());
        } else if (details instanceof OpportunityDetailsEbuyDTO e) {
            postedDate = formatDate(e.getCreatedDate());
            lastUpdated = formatDate(e.getPostedDate());
            dueDate = formatDate(e.getDueDate());
            naicsPsc = orEmpty(e.getNaicsCode());
        } else if (details instanceof OpportunityDetailsOcdsDTO o) {
            postedDate = formatDate(o.getPublishedDate());
            lastUpdated = formatDate(o.getLatestReleaseDate());
            noticeType = formatNoticeType(o.getNoticeType(), o.getNoticeTypeDescription());
            dueDate = formatDate(o.getSubmissionDeadline());
        } else if (details instanceof OpportunityDetailsManualDTO m) {
            dueDate = formatDate(m.getDueDate());
        }

        // The progress map is keyed by Long, so the Integer id is converted first; an Integer key
        // would never match. A null id is passed through as a null key.
        PipelineProgress progress = PipelineProgress.of(
                boardFields.progressByOpportunity(),
                opp.getId() == null ? null : Long.valueOf(opp.getId().longValue()));

        // Each entry sits at the index of its header in CSV_HEADERS; for example, index 11
        // (Assigned To) is the progress team rendered as full names.
        return new String[]{
                orEmpty(opp.getTitle()),
                details == null ? "" : orEmpty(details.getExternalId()),
                OPPORTUNITY_SOURCES.getOrDefault(opp.getOpportunitySource(), ""),
                OPPORTUNITY_TYPES.getOrDefault(opp.getOpportunityType(), ""),
                getBuyer(details),
                orEmpty(opp.getStageName()),
                naicsPsc,
                formatScore(opp.getScore()),
                postedDate,
                lastUpdated,
                dueDate,
                PipelineExportFields.fullNames(progress.team()),
                formatDate(opp.getTrackedDate()),
                eligibility,
                noticeType,
                getStatus(dto),
                trackerName(opp, boardFields),
                orEmpty(pipelineExportFields.estimatedValue(resolveEstimate(opp, details), workspaceId)),
                progress.daysInCurrentStage(),
                progress.daysInPipeline(),
                progress.deadlineStatus()
        };
    }

    /** Full name when the tracker resolves to one in the workspace, else the username fallback. */
    private String trackerName(OpportunityDTO opp, BoardFields boardFields) {
        // An opportunity with no tracker gets a blank cell instead of a lookup.
        if (opp.getTrackedBy() == null) {
            return "";
        }
        return boardFields.trackerNames().getOrDefault(opp.getTrackedBy(), opp.getTrackedBy());
    }

    /**
     * OCDS opportunities take the estimate from their detail record, falling back to the
     * tracked-opportunity value; other sources use the tracked-opportunity value only.
     */
    private ResolvedEstimate resolveEstimate(OpportunityDTO opp, OpportunityDetailsDTO details) {
        return details instanceof OpportunityDetailsOcdsDTO o
                ? ResolvedEstimate.of(o.getEstimatedValue(), o.getCurrency(), opp.getEstimatedValue(), opp.getEstimatedValueCurrency())
                : ResolvedEstimate.of(null, null, opp.getEstimatedValue(), opp.getEstimatedValueCurrency());
    }

    private String getBuyer(OpportunityDetailsDTO details) {
        if (details instanceof OpportunityDetailsSamGovDTO s) {
            return orEmpty(s.getDepartmentAgency());
        }
        if (details instanceof OpportunityDetailsEbuyDTO e) {
            return orEmpty(e.getDepartmentAgency());
        }
        if (details instanceof OpportunityDetailsOcdsDTO o) {
            return orEmpty(o.getBuyerName());
        }
        if (details instanceof OpportunityDetailsManualDTO m) {
            return orEmpty(m.getCustomer());
        }
        // Null details and any other subtype leave Buyer blank.
        return "";
    }

    // Readable status: SAM.gov active flag, OCDS status in sentence case, blank otherwise.
    private String getStatus(OpportunityFullDTO dto) {
        OpportunityDetailsDTO details = dto.getOpportunityDetailsDTO();
        if (details instanceof OpportunityDetailsSamGovDTO s) {
            // A null active flag counts as Inactive, since only Boolean.TRUE yields Active.
            return Boolean.TRUE.equals(s.getActive()) ? "Active" : "Inactive";
        }
        if (details instanceof OpportunityDetailsOcdsDTO o) {
            // Only the first character is uppercased and the rest is kept, so active becomes
            // Active while ACTIVE stays ACTIVE.
            return toSentenceCase(o.getStatus());
        }
        return "";
    }

    /**
     * Joins whichever parts exist: code A with description B gives A: B, while a single part is
     * returned alone and neither gives an empty string.
     */
    private String formatNoticeType(String code, String description) {
        if (code != null && description != null) {
            return code + ": " + description;
        }
        if (code != null) {
            return code;
        }
        if (description != null) {
            return description;
        }
        return "";
    }

    /**
     * Null or blank input returns an empty string, which also keeps charAt(0) from running on an
     * empty value.
     */
    private String toSentenceCase(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Labels appear only when both codes exist: 541512 and D302 give NAICS: 541512 / PSC: D302. A
     * lone code is returned bare, without its label.
     */
    private String buildNaicsPsc(String naics, String psc) {
        if (naics != null && psc != null) {
            return "NAICS: " + naics + " / PSC: " + psc;
        }
        if (naics != null) {
            return naics;
        }
        if (psc != null) {
            return psc;
        }
        return "";
    }

    private String formatScore(BaseBusinessAlignmentScore score) {
        // A missing score or missing total gives a blank cell; a total of 85 renders as 85%.
        if (score == null || score.getTotalScore() == null) {
            return "";
        }
        return score.getTotalScore() + "%";
    }
}
