/*
 * Builds the proposal CSV export for the current workspace. It loads the sorted list-view
 * proposals, keeps the visible ones and adds actor details. It then fetches pipeline progress for
 * exactly those ids and builds one row per proposal in CSV_HEADERS order, appending custom-field
 * values when the workspace defines any. Headers and appended values are both built from the same
 * definition list, so their columns line up.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.CsvService;
import com.calvitra.customfields.domain.CustomFieldEntityType;
import com.calvitra.customfields.dto.CustomFieldDefinitionDto;
import com.calvitra.customfields.dto.CustomFieldValueDto;
import com.calvitra.customfields.service.CustomFieldDefinitionService;
import com.calvitra.customfields.service.CustomFieldValueService;
import com.calvitra.exception.CSVReportException;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.nextgen.dto.ProposalListItem;
import com.calvitra.nextgen.kanban.service.ProposalKanbanService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ProposalCsvExporterService extends BaseCsvExporterService {

	/**
	 * Each row built by buildRow fills these columns in this exact order, so adding or moving a
	 * header needs the matching change in buildRow.
	 */
	static final String[] CSV_HEADERS = {
			"Name",
			"Agency/Customer",
			"Due Date",
			"Assigned To",
			"Proposal Started By",
			"Started On",
			"Stage",
			"Estimated Value",
			"Days In Current Stage",
			"Days In Pipeline",
			"Deadline Status"
	};

	private final ProposalKanbanService proposalKanbanService;
	private final ContextManagerService contextManagerService;
	private final CustomFieldDefinitionService customFieldDefinitionService;
	private final CustomFieldValueService customFieldValueService;
	private final PipelineExportFields pipelineExportFields;

	public ProposalCsvExporterService(
			ProposalKanbanService proposalKanbanService,
			CsvService csvService,
			ContextManagerService contextManagerService,
			CustomFieldDefinitionService customFieldDefinitionService,
			CustomFieldValueService customFieldValueService,
			PipelineExportFields pipelineExportFields) {
		super(csvService);
		this.proposalKanbanService = proposalKanbanService;
		this.contextManagerService = contextManagerService;
		this.customFieldDefinitionService = customFieldDefinitionService;
		this.customFieldValueService = customFieldValueService;
		this.pipelineExportFields = pipelineExportFields;
	}

	@Override
	protected String[] getCsvHeaders() {
		return CSV_HEADERS;
	}

	public void exportCsv(
			List<Integer> visibleIds,
			String sortColumn,
			String sortOrder,
			String viewerTimeZone,
			HttpServletRequest request,
			HttpServletResponse response) throws IOException, CSVReportException, SQLException {
		// With no sort given, the export defaults to startedDate in descending order.
		String col = (sortColumn != null) ? sortColumn : "startedDate";
		String order = (sortOrder != null) ? sortOrder : "DESC";
		int workspaceId = contextManagerService.getContext().getWorkspaceId();

		// Export only the proposals the user can see.
		List<ProposalListItem> proposals = keepVisible(
				proposalKanbanService.getProposalsForListView(col, order),
				visibleIds, ProposalListItem::getId);
		// Called after the visibility filter, so only exported proposals are enriched.
		proposalKanbanService.enrichWithActors(proposals);

		// Progress is fetched in one call for every exported id, rather than once per row.
		Map<Long, PipelineProgress> progressByProposal = pipelineExportFields.proposalProgress(workspaceId,
				proposals.stream().map(ProposalListItem::getId).toList(), viewerTimeZone);

		List<CustomFieldDefinitionDto> customDefs = customFieldDefinitionService
				.getDefinitions(workspaceId, CustomFieldEntityType.PROPOSAL);

		List<String[]> rows = new ArrayList<>();
		for (ProposalListItem p : proposals) {
			String[] base = buildRow(p, progressByProposal, workspaceId);
			// When the workspace has no proposal custom fields, the per-proposal value lookup is
			// skipped entirely.
			if (customDefs.isEmpty()) {
				rows.add(base);
				continue;
			}
			// One value query is made per proposal once any definitions exist.
			List<CustomFieldValueDto> values = customFieldValueService.getValues(workspaceId,
					CustomFieldEntityType.PROPOSAL, p.getId().longValue());
			rows.add(appendCustomFields(base, customDefs, values));
		}

		// Headers come from the same definitions used for the rows, so the appended custom columns
		// match the header count.
		String[] headers = buildHeaders(customDefs);
		writeCsv(headers, rows, "Proposals", request, response);
	}

	@Override
	public void exportCsv(List<ContractManagement> contracts, HttpServletRequest request, HttpServletResponse response)
			throws IOException, CSVReportException {
		// This exporter only handles proposals, so the contract-list overload always throws.
		throw new UnsupportedOperationException("Not supported by ProposalCsvExporterService");
	}

	private String[] buildRow(ProposalListItem p, Map<Long, PipelineProgress> progressByProposal, int workspaceId) {
		// Customer name, falling back to the free-text department/agency.
		String agencyCustomer = (p.getCustomer() != null) ? p.getCustomer() : orEmpty(p.getDepartmentAgency());
		// The Integer id is widened to Long before the lookup. The progress map has Long keys, and
		// an Integer key would never equal them and would always give EMPTY.
		PipelineProgress progress = PipelineProgress.of(progressByProposal,
				p.getId() == null ? null : p.getId().longValue());

		// "Assigned To" comes from the timeline team in the progress entry, not from the list
		// item, so a proposal without progress shows no assignees.
		return new String[] {
				orEmpty(p.getTitle()),
				agencyCustomer,
				formatDate(p.getDueDate()),
				PipelineExportFields.fullNames(progress.team()),
				PipelineExportFields.fullName(p.getStartedBy()),
				formatDate(p.getStartedDate()),
				orEmpty(p.getStageName()),
				orEmpty(pipelineExportFields.estimatedValue(p.getResolvedEstimate(), workspaceId)),
				progress.daysInCurrentStage(),
				progress.daysInPipeline(),
				progress.deadlineStatus()
		};
	}

}
