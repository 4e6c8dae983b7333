/*
 * Provides the shared plumbing for contract CSV exports, with the header row and exportCsv left to
 * subclasses. The helpers filter items by visible ID, widen headers and rows with custom field
 * columns, and format values. writeCsv puts the header in front of the data rows, renders them all
 * in memory with FormulaSafeCSVWriter and hands the text to CsvService for the response. The only
 * shared state is the injected CsvService.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.service.CsvService;
import com.calvitra.customfields.dto.CustomFieldDefinitionDto;
import com.calvitra.customfields.dto.CustomFieldValueDto;
import com.calvitra.customfields.service.CustomFieldExportHelper;
import com.calvitra.exception.CSVReportException;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.utils.DisplayDateFormats;
import com.calvitra.utils.FormulaSafeCSVWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Base class for CSV exporters that need formula-safe writing and
 * visibility filtering. Provides shared writeCsv() and keepVisible() methods.
 */
public abstract class BaseCsvExporterService {

    protected final CsvService csvService;

    protected BaseCsvExporterService(CsvService csvService) {
        this.csvService = csvService;
    }

    // ------------------------------------------------------------------
    // Abstract methods implemented by subclasses
    // ------------------------------------------------------------------

    /** Returns the CSV header columns for this document type. */
    protected abstract String[] getCsvHeaders();

    /** Exports the given contracts as CSV. */
    public abstract void exportCsv(List<ContractManagement> contracts,
                                   HttpServletRequest request,
                                   HttpServletResponse response) throws IOException, CSVReportException;

    // ------------------------------------------------------------------
    // Shared visibility filter
    // ------------------------------------------------------------------

    /**
     * Returns only the items whose visible entity ID is in {@code visibleIds}.
     * Uses HashSet for O(1) membership checks.
     *
     * @param items      full list of items to filter
     * @param visibleIds IDs the user is authorized to see, or null for no filtering
     * @param idOf       extracts the entity ID from each item
     * @param <T>        item type
     * @return filtered list, or {@code items} unchanged if {@code visibleIds} is null
     */
    protected static <T> List<T> keepVisible(List<T> items, Collection<Integer> visibleIds,
                                             Function<T, Integer> idOf) {
        // A null collection means no filtering and returns the very same list, while an empty
        // collection removes every item. For example, IDs {2, 4} over items with IDs 1, 2 and 3
        // keep only the item with ID 2.
        if (visibleIds == null) return items;
        Set<Integer> visible = new HashSet<>(visibleIds);
        // Stream.toList gives an unmodifiable list, so callers get a possibly mutable list back
        // only in the null case. An item whose idOf returns null is dropped unless visibleIds
        // itself holds null.
        return items.stream().filter(item -> visible.contains(idOf.apply(item))).toList();
    }

    // ------------------------------------------------------------------
    // CSV writer
    // ------------------------------------------------------------------

    /**
     * Writes the CSV to the response using getCsvHeaders() as the header row.
     * Shorthand for {@link #writeCsv(String[], List, String, HttpServletRequest, HttpServletResponse)}.
     */
    protected void writeCsv(List<String[]> dataRows, String filename,
                            HttpServletRequest request, HttpServletResponse response)
            throws IOException, CSVReportException {
        // getCsvHeaders is called on every write, so headers widened by buildHeaders need the
        // five-argument overload instead.
        writeCsv(getCsvHeaders(), dataRows, filename, request, response);
    }

    /**
     * Writes the CSV to the response with formula-safe quoting.
     *
     * @param headers  column header row
     * @param dataRows data rows (header row prepended automatically)
     * @param filename desired download filename
     */
    protected void writeCsv(String[] headers, List<String[]> dataRows, String filename,
                            HttpServletRequest request, HttpServletResponse response)
            throws IOException, CSVReportException {
        // A new list is built so the caller's dataRows is left unchanged and the header always
        // lands in row zero.
        List<String[]> rows = new ArrayList<>();
        rows.add(headers);
        rows.addAll(dataRows);

        // The whole file is built in a StringWriter before anything reaches the response, so
        // memory grows with the export size. Try-with-resources closes the CSV writer and then the
        // StringWriter, in reverse order of opening.
        try (StringWriter writer = new StringWriter();
             FormulaSafeCSVWriter csvWriter = new FormulaSafeCSVWriter(writer)) {
            csvWriter.writeAll(rows);
            csvService.downloadCsvAsUtf8(writer.toString(), filename, request, response);
        }
    }

    // ------------------------------------------------------------------
    // Custom field helpers
    // ------------------------------------------------------------------

    /**
     * Builds the header array by appending custom field names to the base headers.
     * If {@code defs} is empty, returns {@code getCsvHeaders()} unchanged.
     */
    protected String[] buildHeaders(List<CustomFieldDefinitionDto> defs) {
        String[] base = getCsvHeaders();
        // With no custom fields, the array from getCsvHeaders is returned itself, not a copy.
        if (defs.isEmpty()) return base;
        // For example, base headers of length 3 with 2 definitions give a length-5 copy whose
        // slots 3 and 4 get the definition names in list order.
        String[] headers = Arrays.copyOf(base, base.length + defs.size());
        for (int i = 0; i < defs.size(); i++) {
            headers[base.length + i] = defs.get(i).name();
        }
        return headers;
    }

    /**
     * Appends formatted custom field values to the end of a copy of the base data row.
     * Missing values are written as empty strings.
     */
    protected String[] appendCustomFields(String[] base, List<CustomFieldDefinitionDto> defs,
                                          List<CustomFieldValueDto> values) {
        // Uses the same widening as buildHeaders, so each row lines up with the header only if
        // both get the same defs list in the same order.
        String[] row = Arrays.copyOf(base, base.length + defs.size());
        Map<Long, CustomFieldValueDto> valueMap = new HashMap<>();
        // Values are keyed by definition ID; if two values share an ID, the later one in the list
        // wins.
        for (CustomFieldValueDto v : values) valueMap.put(v.fieldDefinitionId(), v);
        for (int i = 0; i < defs.size(); i++) {
            CustomFieldDefinitionDto def = defs.get(i);
            CustomFieldValueDto value = valueMap.get(def.id());
            // A definition with no value, or a value the helper formats to null, becomes an empty
            // string; values whose ID matches no definition are ignored.
            String formatted = value != null ? CustomFieldExportHelper.formatValue(def, value) : null;
            row[base.length + i] = formatted != null ? formatted : "";
        }
        return row;
    }

    // ------------------------------------------------------------------
    // Shared formatting helpers
    // ------------------------------------------------------------------

    /** Formats a date for display, with an empty string as the fallback. */
    protected String formatDate(Temporal date) {
        return DisplayDateFormats.formatDate(date, "");
    }

    /** Returns empty string for null strings. */
    protected String orEmpty(String value) {
        return value != null ? value : "";
    }
}
