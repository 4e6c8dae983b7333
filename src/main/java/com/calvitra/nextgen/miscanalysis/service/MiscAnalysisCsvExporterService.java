/*
 * Exports the caller's workspace's misc analyses as a CSV download. exportCsv lists the records
 * with the requested sort and filter, builds one fixed row per record, and, when the workspace
 * defines custom fields for misc analyses, adds each record's custom field values. The headers are
 * then built from the same definitions and handed to the base class's writeCsv. The base class
 * supplies orEmpty, formatDate, appendCustomFields, buildHeaders and writeCsv.
 */
package com.calvitra.nextgen.miscanalysis.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.CsvService;
import com.calvitra.customfields.domain.CustomFieldEntityType;
import com.calvitra.customfields.dto.CustomFieldDefinitionDto;
import com.calvitra.customfields.dto.CustomFieldValueDto;
import com.calvitra.customfields.service.CustomFieldDefinitionService;
import com.calvitra.customfields.service.CustomFieldValueService;
import com.calvitra.exception.CSVReportException;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.nextgen.miscanalysis.domain.MiscAnalysisResponse;
import com.calvitra.nextgen.service.BaseCsvExporterService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MiscAnalysisCsvExporterService extends BaseCsvExporterService {

    /**
     * Package-private, and its order must match the cells in buildRow; a column added to one and
     * not the other shifts every later column.
     */
    static final String[] CSV_HEADERS = {"Name", "Description", "Created By", "Created Date", "Last Updated"};

    private final MiscAnalysisService miscAnalysisService;
    private final ContextManagerService contextManagerService;
    private final CustomFieldDefinitionService customFieldDefinitionService;
    private final CustomFieldValueService customFieldValueService;

    public MiscAnalysisCsvExporterService(
            CsvService csvService,
            MiscAnalysisService miscAnalysisService,
            ContextManagerService contextManagerService,
            CustomFieldDefinitionService customFieldDefinitionService,
            CustomFieldValueService customFieldValueService) {
        super(csvService);
        this.miscAnalysisService = miscAnalysisService;
        this.contextManagerService = contextManagerService;
        this.customFieldDefinitionService = customFieldDefinitionService;
        this.customFieldValueService = customFieldValueService;
    }

    @Override
    protected String[] getCsvHeaders() {
        return CSV_HEADERS;
    }

    /**
     * When sort column and direction are null they default to created_date DESC, so an unsorted
     * request lists the newest first. A listing SQLException becomes a CSVReportException that
     * keeps only its message.
     */
    public void exportCsv(String filter, String sortColumnName, String sort,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, CSVReportException {

        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        List<MiscAnalysisResponse> miscAnalyses;
        try {
            miscAnalyses = miscAnalysisService.list(
                    sortColumnName != null ? sortColumnName : "created_date",
                    sort != null ? sort : "DESC",
                    filter);
        } catch (SQLException e) {
            throw new CSVReportException("Failed to retrieve misc analysis records: " + e.getMessage());
        }

        List<CustomFieldDefinitionDto> definitions =
                customFieldDefinitionService.getDefinitions(workspaceId, CustomFieldEntityType.MISC_ANALYSIS);

        List<String[]> entries = new ArrayList<>();
        for (MiscAnalysisResponse miscAnalysis : miscAnalyses) {
            String[] row = buildRow(miscAnalysis);
            // Custom field values are fetched once per record, and only when the workspace has
            // definitions; with none, rows keep just the five fixed cells.
            if (!definitions.isEmpty()) {
                List<CustomFieldValueDto> values =
                        customFieldValueService.getValues(workspaceId, CustomFieldEntityType.MISC_ANALYSIS, miscAnalysis.getId().longValue());
                row = appendCustomFields(row, definitions, values);
            }
            entries.add(row);
        }

        // Headers are built from the same definitions list used for the rows, so the custom
        // columns line up with the values added to each row. "Misc_Analysis" is passed to writeCsv
        // with the headers and rows.
        String[] headers = buildHeaders(definitions);
        writeCsv(headers, entries, "Misc_Analysis", request, response);
    }

    /**
     * The contract-list variant required by the base class always throws here, because this
     * exporter only serves misc analyses.
     */
    @Override
    public void exportCsv(List<ContractManagement> contracts, HttpServletRequest request, HttpServletResponse response)
            throws IOException, CSVReportException {
        throw new UnsupportedOperationException("Not supported by MiscAnalysisCsvExporterService");
    }

    /**
     * Null text fields become empty cells through orEmpty, and the two dates go through the base
     * class's formatDate, in the same order as CSV_HEADERS.
     */
    private String[] buildRow(MiscAnalysisResponse miscAnalysis) {
        return new String[]{
                orEmpty(miscAnalysis.getName()),
                orEmpty(miscAnalysis.getDescription()),
                orEmpty(miscAnalysis.getCreatedBy()),
                formatDate(miscAnalysis.getCreatedDate()),
                formatDate(miscAnalysis.getUpdatedDate())
        };
    }
}
