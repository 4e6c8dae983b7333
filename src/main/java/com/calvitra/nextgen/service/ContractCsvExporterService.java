/*
 * Builds a CSV export of contracts, with seven fixed columns per contract followed by one column
 * for each custom field the current workspace defines for contracts. Both public entry points end
 * in the unfiltered exportCsv. That method loads the custom field definitions once, builds a base
 * row per contract with buildRow, and adds custom field values only when definitions exist. The
 * headers come from the same definition list, so every row has as many cells as the header line.
 * The result goes to the inherited writer under the name "Contracts".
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
import com.calvitra.nextgen.dto.ContractDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.settings.dto.ContractCategory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractCsvExporterService extends BaseCsvExporterService {

    /**
     * Column order here must match the array order returned by buildRow. Any custom field columns
     * are added after these by buildHeaders.
     */
    static final String[] CSV_HEADERS = {
            "Contract Name", "Categories", "Contract Number", "Customer",
            "Contract Type", "Contract Start Date", "Contract End Date"
    };

    private final ContextManagerService contextManagerService;
    private final CustomFieldDefinitionService customFieldDefinitionService;
    private final CustomFieldValueService customFieldValueService;

    public ContractCsvExporterService(CsvService csvService,
                                      ContextManagerService contextManagerService,
                                      CustomFieldDefinitionService customFieldDefinitionService,
                                      CustomFieldValueService customFieldValueService) {
        super(csvService);
        this.contextManagerService = contextManagerService;
        this.customFieldDefinitionService = customFieldDefinitionService;
        this.customFieldValueService = customFieldValueService;
    }

    @Override
    protected String[] getCsvHeaders() {
        return CSV_HEADERS;
    }

    /**
     * Narrows the list with the inherited keepVisible, matching each contract's internal DTO id
     * against visibleIds, before delegating to the unfiltered overload.
     */
    public void exportCsv(List<ContractManagement> contracts, List<Integer> visibleIds, HttpServletRequest request, HttpServletResponse response)
            throws IOException, CSVReportException {
        exportCsv(keepVisible(contracts, visibleIds, c -> c.getContractDTO().getId()), request, response);
    }

    @Override
    public void exportCsv(List<ContractManagement> contracts, HttpServletRequest request, HttpServletResponse response)
            throws IOException, CSVReportException {
        // The workspace comes from the request context, not from the contracts, so definitions and
        // values are read for the caller's workspace.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<CustomFieldDefinitionDto> customDefs =
                customFieldDefinitionService.getDefinitions(workspaceId, CustomFieldEntityType.CONTRACT);

        List<String[]> rows = new ArrayList<>();
        for (ContractManagement c : contracts) {
            String[] base = buildRow(c);
            // With no definitions, no per-contract value lookup is made and rows stay at seven
            // cells. For example, 3 contracts with 0 definitions make 0 value calls, while 3
            // contracts with 2 definitions make 3 calls.
            if (customDefs.isEmpty()) {
                rows.add(base);
                continue;
            }
            // One value lookup per contract, keyed by the internal Integer id widened to long, so
            // a contract without an id cannot reach this call.
            List<CustomFieldValueDto> values = customFieldValueService.getValues(
                    workspaceId, CustomFieldEntityType.CONTRACT, c.getContractDTO().getId().longValue());
            rows.add(appendCustomFields(base, customDefs, values));
        }

        // Headers are built only after all rows, from the same customDefs list used to extend each
        // row.
        String[] headers = buildHeaders(customDefs);
        writeCsv(headers, rows, "Contracts", request, response);
    }

    /**
     * Customer, type and dates are filled only when the details object is a
     * ContractDetailsSamGovDTO. Any other details type, or null, fails the instanceof test and
     * leaves those four cells as empty strings.
     */
    private String[] buildRow(ContractManagement c) {
        String customer      = "";
        String contractType  = "";
        String startDate     = "";
        String endDate       = "";

        if (c.getContractDetailsDTO() instanceof ContractDetailsSamGovDTO details) {
            customer     = orEmpty(details.getCustomer());
            contractType = orEmpty(details.getType());
            startDate    = formatDate(details.getStartDate());
            endDate      = formatDate(details.getEndDate());
        }

        // Category type names are joined with "; ", so categories A and B give "A; B". A null list
        // gives "", and an empty list also gives "" through the join.
        String categories = c.getContractCategories() == null ? "" :
                c.getContractCategories().stream()
                        .map(ContractCategory::getTypeName)
                        .collect(Collectors.joining("; "));

        return new String[] {
                orEmpty(c.getContractDTO().getName()),
                categories,
                orEmpty(c.getContractDTO().getContractId()),
                customer,
                contractType,
                startDate,
                endDate
        };
    }
}
